/*
 * Makes AuthorViewModel objects needing no dependencies: get() and newInstance() each construct a
 * new one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class AuthorViewModelFactory implements dagger.internal.Factory<AuthorViewModel> {
  @Override
  public AuthorViewModel get() {
    return newInstance();
  }

  public static AuthorViewModelFactory create() {
    // Returns one shared factory, created by the holder class on first use under the JVM's
    // class-initialization rules.
    return AuthorViewModelFactoryHolder.INSTANCE;
  }

  public static AuthorViewModel newInstance() {
    return new AuthorViewModel();
  }

  private static final class AuthorViewModelFactoryHolder {
    private static final AuthorViewModelFactory INSTANCE = new AuthorViewModelFactory();
  }
}
