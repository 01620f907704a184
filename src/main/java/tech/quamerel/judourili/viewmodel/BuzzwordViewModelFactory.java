/*
 * Creates BuzzwordViewModel instances with no arguments; each get() call yields a fresh view
 * model.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class BuzzwordViewModelFactory implements dagger.internal.Factory<BuzzwordViewModel> {
  @Override
  public BuzzwordViewModel get() {
    return newInstance();
  }

  public static BuzzwordViewModelFactory create() {
    // Returns one shared factory, built lazily when the nested holder class is first initialized,
    // which the JVM does once.
    return BuzzwordViewModelFactoryHolder.INSTANCE;
  }

  public static BuzzwordViewModel newInstance() {
    return new BuzzwordViewModel();
  }

  private static final class BuzzwordViewModelFactoryHolder {
    private static final BuzzwordViewModelFactory INSTANCE = new BuzzwordViewModelFactory();
  }
}
