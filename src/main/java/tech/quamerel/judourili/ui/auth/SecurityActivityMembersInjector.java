/*
 * Injects a SecurityActivity: the stored provider yields a ViewModelProviderFactory each time
 * injectMembers runs, and the static setter writes it into the activity's viewModelFactory field.
 * No other member of the activity is touched.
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
public final class SecurityActivityMembersInjector implements MembersInjector<SecurityActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public SecurityActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(SecurityActivity instance) {
    // An exception from get() propagates to the caller and leaves viewModelFactory unset, since
    // assignment happens only after get() returns.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.SecurityActivity.viewModelFactory")
  public static void injectViewModelFactory(SecurityActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
