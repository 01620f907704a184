/*
 * Injects a BaseListFragment, and through the type any subclass passed in, by fetching a
 * ViewModelProviderFactory from the held provider and assigning it to viewModelFactory via the
 * static setter. Each injectMembers call fetches from the provider again.
 */
package tech.quamerel.judourili.ui.base;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BaseListFragmentMembersInjector implements MembersInjector<BaseListFragment> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public BaseListFragmentMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(BaseListFragment instance) {
    // Only the field declared on BaseListFragment is set; fields a subclass declares itself are
    // left untouched by this call.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.base.BaseListFragment.viewModelFactory")
  public static void injectViewModelFactory(BaseListFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
