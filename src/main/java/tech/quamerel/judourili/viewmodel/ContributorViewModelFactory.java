/*
 * Creates ContributorViewModel instances without dependencies; get() forwards to newInstance(),
 * constructing a new object on every call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class ContributorViewModelFactory implements dagger.internal.Factory<ContributorViewModel> {
  @Override
  public ContributorViewModel get() {
    return newInstance();
  }

  public static ContributorViewModelFactory create() {
    // Returns one shared factory; the nested holder builds it on first access, relying on the JVM
    // initializing a class once.
    return ContributorViewModelFactoryHolder.INSTANCE;
  }

  public static ContributorViewModel newInstance() {
    return new ContributorViewModel();
  }

  private static final class ContributorViewModelFactoryHolder {
    private static final ContributorViewModelFactory INSTANCE = new ContributorViewModelFactory();
  }
}
