/*
 * Supplies the tag detail activity with its ViewModelProviderFactory: injectMembers pulls a
 * factory from the stored provider each time it runs and routes it through the static setter,
 * which assigns the field.
 */
package tech.quamerel.judourili.ui.tag;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class TagDetailActivityMembersInjector implements MembersInjector<TagDetailActivity> {
  /**
   * Queried once per injectMembers call; any sharing of the returned factory is decided by the
   * provider itself.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public TagDetailActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(TagDetailActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The signature string must be edited together with the field name, since both point at the same
   * member.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.tag.TagDetailActivity.viewModelFactory")
  public static void injectViewModelFactory(TagDetailActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
