/*
 * Produces AuthViewModel objects backed by a LocalRepository: each get() pulls a repository from
 * the provider and hands it to newInstance; create() builds a new factory around a given provider.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class AuthViewModelFactory implements dagger.internal.Factory<AuthViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public AuthViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AuthViewModel get() {
    // A new view model is constructed on every call; nothing here caches the result.
    return newInstance(repositoryProvider.get());
  }

  public static AuthViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new AuthViewModelFactory(repositoryProvider);
  }

  /**
   * Usable without a provider when a repository is already available.
   */
  public static AuthViewModel newInstance(LocalRepository repository) {
    return new AuthViewModel(repository);
  }
}
