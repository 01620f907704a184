/*
 * Creates PoemViewModel instances without inputs, a fresh one on each get() or newInstance() call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class PoemViewModelFactory implements dagger.internal.Factory<PoemViewModel> {
  @Override
  public PoemViewModel get() {
    return newInstance();
  }

  public static PoemViewModelFactory create() {
    // Hands back the shared factory that the holder class creates once, on first use.
    return PoemViewModelFactoryHolder.INSTANCE;
  }

  public static PoemViewModel newInstance() {
    return new PoemViewModel();
  }

  private static final class PoemViewModelFactoryHolder {
    private static final PoemViewModelFactory INSTANCE = new PoemViewModelFactory();
  }
}
