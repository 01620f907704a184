/*
 * Produces WidgetViewModel instances around a LocalRepository: get() takes a repository from the
 * held provider and passes it to newInstance, and create() wraps a provider in a new factory.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

import app.repository.LocalRepository;

@DaggerGenerated
public final class WidgetViewModelFactory implements dagger.internal.Factory<WidgetViewModel> {
  private final Provider<LocalRepository> repositoryProvider;

  public WidgetViewModelFactory(Provider<LocalRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WidgetViewModel get() {
    // The provider is asked again on every call, and each call returns a distinct view model.
    return newInstance(repositoryProvider.get());
  }

  public static WidgetViewModelFactory create(Provider<LocalRepository> repositoryProvider) {
    return new WidgetViewModelFactory(repositoryProvider);
  }

  /**
   * Lets callers with a repository build the view model without a provider.
   */
  public static WidgetViewModel newInstance(LocalRepository repository) {
    return new WidgetViewModel(repository);
  }
}
