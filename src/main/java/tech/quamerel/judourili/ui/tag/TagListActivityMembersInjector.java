/*
 * Puts a ViewModelProviderFactory into the tag list activity: injectMembers fetches one from the
 * provider on every call and passes it to the static setter, which simply stores it in the field.
 */
package tech.quamerel.judourili.ui.tag;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class TagListActivityMembersInjector implements MembersInjector<TagListActivity> {
  /**
   * Asked for a value on each injection rather than once at construction, so the provider's own
   * scoping decides reuse.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public TagListActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(TagListActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.tag.TagListActivity.viewModelFactory")
  public static void injectViewModelFactory(TagListActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Plain field write, so the field must stay visible within the package.
    instance.viewModelFactory = viewModelFactory;
  }
}
