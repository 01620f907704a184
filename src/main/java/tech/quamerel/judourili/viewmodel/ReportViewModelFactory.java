/*
 * Builds ReportViewModel instances from a LocalRepository: each get() obtains a repository from
 * the stored provider and hands it to newInstance; create() makes a new factory around a provider.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class ReportViewModelFactory implements dagger.internal.Factory<ReportViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public ReportViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ReportViewModel get() {
    // A new view model per call, with the repository fetched again each time.
    return newInstance(repositoryProvider.get());
  }

  public static ReportViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new ReportViewModelFactory(repositoryProvider);
  }

  /**
   * Constructs directly from a repository, for callers not going through a provider.
   */
  public static ReportViewModel newInstance(LocalRepository repository) {
    return new ReportViewModel(repository);
  }
}
