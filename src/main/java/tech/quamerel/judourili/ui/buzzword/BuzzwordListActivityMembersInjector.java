/*
 * Wires a BuzzwordListActivity: injectMembers obtains a ViewModelProviderFactory from the provider
 * stored at construction and passes it to injectViewModelFactory, which writes the activity's
 * viewModelFactory field. The static setter can also be called on its own with a factory from
 * elsewhere.
 */
package tech.quamerel.judourili.ui.buzzword;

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
public final class BuzzwordListActivityMembersInjector implements MembersInjector<BuzzwordListActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public BuzzwordListActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(BuzzwordListActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.buzzword.BuzzwordListActivity.viewModelFactory")
  public static void injectViewModelFactory(BuzzwordListActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Neither argument is checked, so a null instance throws here and a null factory is stored as
    // is.
    instance.viewModelFactory = viewModelFactory;
  }
}
