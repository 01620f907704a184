/*
 * Builds CommentViewModel objects with no arguments, one fresh instance per get() or newInstance()
 * call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class CommentViewModelFactory implements dagger.internal.Factory<CommentViewModel> {
  @Override
  public CommentViewModel get() {
    return newInstance();
  }

  public static CommentViewModelFactory create() {
    // Returns the single factory that the holder class creates lazily when it is first
    // initialized.
    return CommentViewModelFactoryHolder.INSTANCE;
  }

  public static CommentViewModel newInstance() {
    return new CommentViewModel();
  }

  private static final class CommentViewModelFactoryHolder {
    private static final CommentViewModelFactory INSTANCE = new CommentViewModelFactory();
  }
}
