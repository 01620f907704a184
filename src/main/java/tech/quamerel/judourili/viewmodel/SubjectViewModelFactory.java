/*
 * Makes SubjectViewModel objects without inputs, producing a new one on each get() or
 * newInstance() call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class SubjectViewModelFactory implements dagger.internal.Factory<SubjectViewModel> {
  @Override
  public SubjectViewModel get() {
    return newInstance();
  }

  public static SubjectViewModelFactory create() {
    // Returns the shared factory the holder class builds lazily, once, on first access.
    return SubjectViewModelFactoryHolder.INSTANCE;
  }

  public static SubjectViewModel newInstance() {
    return new SubjectViewModel();
  }

  private static final class SubjectViewModelFactoryHolder {
    private static final SubjectViewModelFactory INSTANCE = new SubjectViewModelFactory();
  }
}
