/*
 * Creates FontViewModel instances around a LocalRepository: get() fetches a repository from the
 * stored provider and passes it to newInstance, and create() wraps a provider in a fresh factory.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class FontViewModelFactory implements dagger.internal.Factory<FontViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public FontViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FontViewModel get() {
    // Each call asks the provider again and builds a new view model; results are not cached.
    return newInstance(repositoryProvider.get());
  }

  public static FontViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new FontViewModelFactory(repositoryProvider);
  }

  /**
   * Lets callers holding a repository construct the view model without any provider.
   */
  public static FontViewModel newInstance(LocalRepository repository) {
    return new FontViewModel(repository);
  }
}
