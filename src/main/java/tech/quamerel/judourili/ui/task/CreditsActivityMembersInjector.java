/*
 * Sets the credits activity's viewModelFactory field: each injectMembers call fetches a factory
 * from the held provider and passes it to the static setter, which assigns it straight to the
 * instance.
 */
package tech.quamerel.judourili.ui.task;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class CreditsActivityMembersInjector implements MembersInjector<CreditsActivity> {
  /**
   * Held unchanged for the injector's life; get() is called per injection, not cached here.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public CreditsActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(CreditsActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The annotation names the exact field being assigned below; renaming the field means updating
   * this string.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.task.CreditsActivity.viewModelFactory")
  public static void injectViewModelFactory(CreditsActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
