/*
 * Creates UserViewModel objects needing no arguments, building a new one on each get() or
 * newInstance() call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class UserViewModelFactory implements dagger.internal.Factory<UserViewModel> {
  @Override
  public UserViewModel get() {
    return newInstance();
  }

  public static UserViewModelFactory create() {
    // Returns one shared factory, built lazily by the holder class.
    return UserViewModelFactoryHolder.INSTANCE;
  }

  public static UserViewModel newInstance() {
    return new UserViewModel();
  }

  private static final class UserViewModelFactoryHolder {
    private static final UserViewModelFactory INSTANCE = new UserViewModelFactory();
  }
}
