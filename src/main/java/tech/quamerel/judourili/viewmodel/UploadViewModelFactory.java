/*
 * Produces UploadViewModel instances without inputs; each get() or newInstance() call constructs a
 * new one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class UploadViewModelFactory implements dagger.internal.Factory<UploadViewModel> {
  @Override
  public UploadViewModel get() {
    return newInstance();
  }

  public static UploadViewModelFactory create() {
    // Returns the single factory the holder class creates on first use, relying on one-time class
    // initialization.
    return UploadViewModelFactoryHolder.INSTANCE;
  }

  public static UploadViewModel newInstance() {
    return new UploadViewModel();
  }

  private static final class UploadViewModelFactoryHolder {
    private static final UploadViewModelFactory INSTANCE = new UploadViewModelFactory();
  }
}
