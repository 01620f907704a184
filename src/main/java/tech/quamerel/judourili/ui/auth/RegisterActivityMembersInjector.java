/*
 * Fills a RegisterActivity's viewModelFactory field. injectMembers pulls a
 * ViewModelProviderFactory from the constructor-supplied provider on each call and passes it to
 * injectViewModelFactory, which assigns the field directly.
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
public final class RegisterActivityMembersInjector implements MembersInjector<RegisterActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public RegisterActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(RegisterActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.RegisterActivity.viewModelFactory")
  public static void injectViewModelFactory(RegisterActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Direct assignment requires the field to be accessible from this class; the public static
    // form lets callers set it without a provider.
    instance.viewModelFactory = viewModelFactory;
  }
}
