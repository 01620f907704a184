/*
 * Produces ErrataViewModel instances without arguments, a new one on each get() or newInstance()
 * call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class ErrataViewModelFactory implements dagger.internal.Factory<ErrataViewModel> {
  @Override
  public ErrataViewModel get() {
    return newInstance();
  }

  public static ErrataViewModelFactory create() {
    // Returns the shared factory that the holder class initializes once, on first use.
    return ErrataViewModelFactoryHolder.INSTANCE;
  }

  public static ErrataViewModel newInstance() {
    return new ErrataViewModel();
  }

  private static final class ErrataViewModelFactoryHolder {
    private static final ErrataViewModelFactory INSTANCE = new ErrataViewModelFactory();
  }
}
