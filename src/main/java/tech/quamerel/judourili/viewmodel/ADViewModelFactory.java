/*
 * Builds ADViewModel instances around a LocalRepository: get() takes a repository from the held
 * provider and passes it to newInstance, while create() wraps a provider in a new factory.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class ADViewModelFactory implements dagger.internal.Factory<ADViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public ADViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ADViewModel get() {
    // The repository is fetched on each get(), so every view model gets whatever the provider
    // returns at that moment.
    return newInstance(repositoryProvider.get());
  }

  public static ADViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new ADViewModelFactory(repositoryProvider);
  }

  /**
   * Callable directly with a repository in hand, skipping the provider entirely.
   */
  public static ADViewModel newInstance(LocalRepository repository) {
    return new ADViewModel(repository);
  }
}
