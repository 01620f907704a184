/*
 * Creates ReferenceViewModel instances with no dependencies; get() forwards to newInstance(),
 * which builds a new object every call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class ReferenceViewModelFactory implements dagger.internal.Factory<ReferenceViewModel> {
  @Override
  public ReferenceViewModel get() {
    return newInstance();
  }

  public static ReferenceViewModelFactory create() {
    // Returns one shared factory, created lazily by the holder class's one-time initialization.
    return ReferenceViewModelFactoryHolder.INSTANCE;
  }

  public static ReferenceViewModel newInstance() {
    return new ReferenceViewModel();
  }

  private static final class ReferenceViewModelFactoryHolder {
    private static final ReferenceViewModelFactory INSTANCE = new ReferenceViewModelFactory();
  }
}
