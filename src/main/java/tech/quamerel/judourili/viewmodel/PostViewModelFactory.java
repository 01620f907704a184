/*
 * Builds PostViewModel objects needing no arguments; each get() or newInstance() call constructs a
 * new one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class PostViewModelFactory implements dagger.internal.Factory<PostViewModel> {
  @Override
  public PostViewModel get() {
    return newInstance();
  }

  public static PostViewModelFactory create() {
    // One shared factory, created the first time the holder class is initialized.
    return PostViewModelFactoryHolder.INSTANCE;
  }

  public static PostViewModel newInstance() {
    return new PostViewModel();
  }

  private static final class PostViewModelFactoryHolder {
    private static final PostViewModelFactory INSTANCE = new PostViewModelFactory();
  }
}
