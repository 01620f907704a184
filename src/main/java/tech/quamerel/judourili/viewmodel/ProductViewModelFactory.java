/*
 * Produces ProductViewModel objects backed by a LocalRepository: get() pulls a repository from the
 * provider and passes it to newInstance; create() wraps a given provider in a new factory.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class ProductViewModelFactory implements dagger.internal.Factory<ProductViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public ProductViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ProductViewModel get() {
    // Fetches a repository on each call, so every view model receives the provider's current
    // value.
    return newInstance(repositoryProvider.get());
  }

  public static ProductViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new ProductViewModelFactory(repositoryProvider);
  }

  /**
   * Usable directly when a repository is at hand, bypassing the provider.
   */
  public static ProductViewModel newInstance(LocalRepository repository) {
    return new ProductViewModel(repository);
  }
}
