/*
 * Produces PayViewModel objects with no dependencies; get() and newInstance() each create a new
 * one.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class PayViewModelFactory implements dagger.internal.Factory<PayViewModel> {
  @Override
  public PayViewModel get() {
    return newInstance();
  }

  public static PayViewModelFactory create() {
    // Returns one shared factory, built lazily by the holder class on first access.
    return PayViewModelFactoryHolder.INSTANCE;
  }

  public static PayViewModel newInstance() {
    return new PayViewModel();
  }

  private static final class PayViewModelFactoryHolder {
    private static final PayViewModelFactory INSTANCE = new PayViewModelFactory();
  }
}
