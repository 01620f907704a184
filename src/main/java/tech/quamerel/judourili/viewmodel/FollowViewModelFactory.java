/*
 * Constructs FollowViewModel objects needing no arguments, producing a new one per get() or
 * newInstance() call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class FollowViewModelFactory implements dagger.internal.Factory<FollowViewModel> {
  @Override
  public FollowViewModel get() {
    return newInstance();
  }

  public static FollowViewModelFactory create() {
    // Returns the single factory the holder class creates lazily, once, on first access.
    return FollowViewModelFactoryHolder.INSTANCE;
  }

  public static FollowViewModel newInstance() {
    return new FollowViewModel();
  }

  private static final class FollowViewModelFactoryHolder {
    private static final FollowViewModelFactory INSTANCE = new FollowViewModelFactory();
  }
}
