/*
 * Sets the viewModelFactory field of an AddBaseActivity: injectMembers takes a
 * ViewModelProviderFactory from the provider passed to the constructor and hands it to the static
 * setter, which writes the field directly. The provider is asked again on every injectMembers
 * call.
 */
package tech.quamerel.judourili.ui.add;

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
public final class AddBaseActivityMembersInjector implements MembersInjector<AddBaseActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public AddBaseActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(AddBaseActivity instance) {
    // A null provider given to the constructor is not caught there and only fails here, when get()
    // is called.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.add.AddBaseActivity.viewModelFactory")
  public static void injectViewModelFactory(AddBaseActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
