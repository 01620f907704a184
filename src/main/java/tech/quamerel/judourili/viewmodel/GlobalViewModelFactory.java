/*
 * Builds GlobalViewModel objects backed by a LocalRepository: each get() pulls a repository from
 * the provider and passes it to newInstance; create() returns a new factory for a given provider.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class GlobalViewModelFactory implements dagger.internal.Factory<GlobalViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public GlobalViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GlobalViewModel get() {
    // Repository lookup happens per call, so a provider failure surfaces here, not at
    // construction.
    return newInstance(repositoryProvider.get());
  }

  public static GlobalViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new GlobalViewModelFactory(repositoryProvider);
  }

  /**
   * Direct path for callers that already hold a repository.
   */
  public static GlobalViewModel newInstance(LocalRepository repository) {
    return new GlobalViewModel(repository);
  }
}
