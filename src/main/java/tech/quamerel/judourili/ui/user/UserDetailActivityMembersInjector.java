/*
 * Provides the user detail activity with a ViewModelProviderFactory: each injectMembers call takes
 * one from the held provider and passes it to the static setter, which writes it to the activity's
 * field.
 */
package tech.quamerel.judourili.ui.user;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class UserDetailActivityMembersInjector implements MembersInjector<UserDetailActivity> {
  /**
   * Its get() runs per injection; whether calls share one factory depends on how the provider was
   * built.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public UserDetailActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(UserDetailActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.user.UserDetailActivity.viewModelFactory")
  public static void injectViewModelFactory(UserDetailActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // The field is written from outside the activity, so it cannot be declared private.
    instance.viewModelFactory = viewModelFactory;
  }
}
