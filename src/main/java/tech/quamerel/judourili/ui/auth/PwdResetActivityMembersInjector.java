/*
 * Sets up a PwdResetActivity: injectMembers obtains a ViewModelProviderFactory from the provider
 * kept since construction and hands it to the static setter, which stores it in viewModelFactory.
 * Each injection asks the provider again instead of caching its result.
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
public final class PwdResetActivityMembersInjector implements MembersInjector<PwdResetActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public PwdResetActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(PwdResetActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.PwdResetActivity.viewModelFactory")
  public static void injectViewModelFactory(PwdResetActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // No null check on either argument: a null instance throws here, while a null factory is
    // stored as is.
    instance.viewModelFactory = viewModelFactory;
  }
}
