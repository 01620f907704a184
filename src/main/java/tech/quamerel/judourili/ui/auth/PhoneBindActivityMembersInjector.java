/*
 * Gives a PhoneBindActivity its ViewModelProviderFactory: injectMembers pulls the factory from the
 * provider stored at construction and writes it into the activity through injectViewModelFactory.
 * The provider is queried again each time injectMembers runs.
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
public final class PhoneBindActivityMembersInjector implements MembersInjector<PhoneBindActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public PhoneBindActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(PhoneBindActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.PhoneBindActivity.viewModelFactory")
  public static void injectViewModelFactory(PhoneBindActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // The field is written directly, so it cannot be private; the static method can also be called
    // with a factory obtained elsewhere.
    instance.viewModelFactory = viewModelFactory;
  }
}
