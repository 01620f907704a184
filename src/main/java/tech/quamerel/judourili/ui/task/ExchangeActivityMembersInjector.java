/*
 * Gives the exchange activity its ViewModelProviderFactory: injectMembers fetches one from the
 * provider every time and hands it to the static setter, which writes it into the activity's
 * field.
 */
package tech.quamerel.judourili.ui.task;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class ExchangeActivityMembersInjector implements MembersInjector<ExchangeActivity> {
  /**
   * Not dereferenced until injectMembers runs, so a provider that fails only shows its failure at
   * injection time.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public ExchangeActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(ExchangeActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.task.ExchangeActivity.viewModelFactory")
  public static void injectViewModelFactory(ExchangeActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Assigns without any check, so a null from the provider ends up stored in the field as is.
    instance.viewModelFactory = viewModelFactory;
  }
}
