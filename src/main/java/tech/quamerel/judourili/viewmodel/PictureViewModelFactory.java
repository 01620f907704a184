/*
 * Makes PictureViewModel instances from a LocalRepository: get() takes a repository from the held
 * provider and hands it to newInstance, while create() builds a factory around a provider.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class PictureViewModelFactory implements dagger.internal.Factory<PictureViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public PictureViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PictureViewModel get() {
    // The provider is consulted on every call, and each call constructs a separate view model.
    return newInstance(repositoryProvider.get());
  }

  public static PictureViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new PictureViewModelFactory(repositoryProvider);
  }

  /**
   * Builds the view model directly from a repository, with no provider involved.
   */
  public static PictureViewModel newInstance(LocalRepository repository) {
    return new PictureViewModel(repository);
  }
}
