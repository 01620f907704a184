/*
 * Supplies a PwdSetActivity with a ViewModelProviderFactory: injectMembers fetches one from the
 * provider given at construction and writes it to the activity's viewModelFactory field through
 * the static setter. The injector holds no other state than that provider.
 */
package tech.quamerel.judourili.ui.auth;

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
public final class PwdSetActivityMembersInjector implements MembersInjector<PwdSetActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public PwdSetActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(PwdSetActivity instance) {
    // The provider is stored unchecked in the constructor, so a null one only shows up as a
    // failure here.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.PwdSetActivity.viewModelFactory")
  public static void injectViewModelFactory(PwdSetActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
