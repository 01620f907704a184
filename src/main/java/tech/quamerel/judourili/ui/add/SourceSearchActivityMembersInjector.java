/*
 * Supplies a SourceSearchActivity with its ViewModelProviderFactory: injectMembers fetches one
 * from the provider held since construction and writes it into viewModelFactory through the static
 * setter. The provider is consulted afresh on each injectMembers call rather than once at
 * construction.
 */
package tech.quamerel.judourili.ui.add;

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
public final class SourceSearchActivityMembersInjector implements MembersInjector<SourceSearchActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public SourceSearchActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(SourceSearchActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.add.SourceSearchActivity.viewModelFactory")
  public static void injectViewModelFactory(SourceSearchActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Direct write means the viewModelFactory field has to be visible within this package; passing
    // null simply leaves the field null.
    instance.viewModelFactory = viewModelFactory;
  }
}
