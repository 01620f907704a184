/*
 * Gives a CollectionDetailActivity its ViewModelProviderFactory: injectMembers fetches one from
 * the provider held since construction and passes it to the static setter, which writes the
 * viewModelFactory field. Unlike the collection fragment injectors, no child injector is set here,
 * only this single field.
 */
package tech.quamerel.judourili.ui.collection;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CollectionDetailActivityMembersInjector implements MembersInjector<CollectionDetailActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public CollectionDetailActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(CollectionDetailActivity instance) {
    // The provider is asked again on every call; a null provider stored by the constructor fails
    // only at this get().
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.collection.CollectionDetailActivity.viewModelFactory")
  public static void injectViewModelFactory(CollectionDetailActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
