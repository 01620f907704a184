/*
 * Creates TagViewModel instances needing no arguments; get() and newInstance() each build a new
 * one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class TagViewModelFactory implements dagger.internal.Factory<TagViewModel> {
  @Override
  public TagViewModel get() {
    return newInstance();
  }

  public static TagViewModelFactory create() {
    // Returns one shared factory, created when the holder class is first initialized.
    return TagViewModelFactoryHolder.INSTANCE;
  }

  public static TagViewModel newInstance() {
    return new TagViewModel();
  }

  private static final class TagViewModelFactoryHolder {
    private static final TagViewModelFactory INSTANCE = new TagViewModelFactory();
  }
}
