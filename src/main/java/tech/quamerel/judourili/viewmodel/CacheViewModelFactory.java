/*
 * Constructs CacheViewModel objects without inputs, producing a new one on each get() or
 * newInstance() call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class CacheViewModelFactory implements dagger.internal.Factory<CacheViewModel> {
  @Override
  public CacheViewModel get() {
    return newInstance();
  }

  public static CacheViewModelFactory create() {
    // Hands back one shared factory; the holder class defers its creation until this first call.
    return CacheViewModelFactoryHolder.INSTANCE;
  }

  public static CacheViewModel newInstance() {
    return new CacheViewModel();
  }

  private static final class CacheViewModelFactoryHolder {
    private static final CacheViewModelFactory INSTANCE = new CacheViewModelFactory();
  }
}
