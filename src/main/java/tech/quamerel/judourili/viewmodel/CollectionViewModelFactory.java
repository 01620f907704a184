/*
 * Produces CollectionViewModel instances needing no dependencies; get() delegates to
 * newInstance(), which builds a new object each time.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class CollectionViewModelFactory implements dagger.internal.Factory<CollectionViewModel> {
  @Override
  public CollectionViewModel get() {
    return newInstance();
  }

  public static CollectionViewModelFactory create() {
    // One shared factory serves all callers, created on first access through the holder class's
    // one-time static initialization.
    return CollectionViewModelFactoryHolder.INSTANCE;
  }

  public static CollectionViewModel newInstance() {
    return new CollectionViewModel();
  }

  private static final class CollectionViewModelFactoryHolder {
    private static final CollectionViewModelFactory INSTANCE = new CollectionViewModelFactory();
  }
}
