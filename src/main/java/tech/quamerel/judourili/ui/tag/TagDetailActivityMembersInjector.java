package tech.quamerel.judourili.ui.tag;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class TagDetailActivityMembersInjector implements MembersInjector<TagDetailActivity> {
  /**
   * Writes the argument straight into the field with no null check. The field has to stay visible
   * to this package.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.tag.TagDetailActivity.viewModelFactory")
  public static void injectViewModelFactory(TagDetailActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
