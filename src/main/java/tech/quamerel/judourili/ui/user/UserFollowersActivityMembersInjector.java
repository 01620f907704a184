/*
 * Fills the user followers activity's viewModelFactory: injectMembers draws a factory from the
 * held provider each time it is called and passes it to the static setter, which assigns the field
 * directly.
 */
package tech.quamerel.judourili.ui.user;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class UserFollowersActivityMembersInjector implements MembersInjector<UserFollowersActivity> {
  /**
   * Stored at construction and queried on every injectMembers call rather than once.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public UserFollowersActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(UserFollowersActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.user.UserFollowersActivity.viewModelFactory")
  public static void injectViewModelFactory(UserFollowersActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Overwrites any value the field already held, so injecting twice leaves the later factory in
    // place.
    instance.viewModelFactory = viewModelFactory;
  }
}
