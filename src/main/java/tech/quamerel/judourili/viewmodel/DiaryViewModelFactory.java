/*
 * Makes DiaryViewModel objects needing no inputs; each get() or newInstance() call constructs a
 * fresh one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class DiaryViewModelFactory implements dagger.internal.Factory<DiaryViewModel> {
  @Override
  public DiaryViewModel get() {
    return newInstance();
  }

  public static DiaryViewModelFactory create() {
    // One shared factory, created lazily the first time the holder class is touched.
    return DiaryViewModelFactoryHolder.INSTANCE;
  }

  public static DiaryViewModel newInstance() {
    return new DiaryViewModel();
  }

  private static final class DiaryViewModelFactoryHolder {
    private static final DiaryViewModelFactory INSTANCE = new DiaryViewModelFactory();
  }
}
