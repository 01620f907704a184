/*
 * Builds FavouriteViewModel objects with no dependencies; get() delegates to newInstance(), which
 * creates a new instance each time.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class FavouriteViewModelFactory implements dagger.internal.Factory<FavouriteViewModel> {
  @Override
  public FavouriteViewModel get() {
    return newInstance();
  }

  public static FavouriteViewModelFactory create() {
    // Returns one shared factory, created lazily by the holder class's one-time static
    // initialization.
    return FavouriteViewModelFactoryHolder.INSTANCE;
  }

  public static FavouriteViewModel newInstance() {
    return new FavouriteViewModel();
  }

  private static final class FavouriteViewModelFactoryHolder {
    private static final FavouriteViewModelFactory INSTANCE = new FavouriteViewModelFactory();
  }
}
