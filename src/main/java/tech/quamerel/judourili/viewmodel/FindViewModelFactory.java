/*
 * Creates FindViewModel instances without inputs; each get() or newInstance() call builds a fresh
 * one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class FindViewModelFactory implements dagger.internal.Factory<FindViewModel> {
  @Override
  public FindViewModel get() {
    return newInstance();
  }

  public static FindViewModelFactory create() {
    // Hands out one shared factory, built when the holder class is first initialized.
    return FindViewModelFactoryHolder.INSTANCE;
  }

  public static FindViewModel newInstance() {
    return new FindViewModel();
  }

  private static final class FindViewModelFactoryHolder {
    private static final FindViewModelFactory INSTANCE = new FindViewModelFactory();
  }
}
