/*
 * Wires an AddSourceActivity by pulling a ViewModelProviderFactory from the stored provider and
 * assigning it to the activity's viewModelFactory field through the static setter. Each call to
 * injectMembers asks the provider again, so the factory is fetched once per injected instance.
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
public final class AddSourceActivityMembersInjector implements MembersInjector<AddSourceActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public AddSourceActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(AddSourceActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.add.AddSourceActivity.viewModelFactory")
  public static void injectViewModelFactory(AddSourceActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Plain field assignment, so the field must be reachable from this class and cannot be
    // private; callers may also pass a factory here without any provider.
    instance.viewModelFactory = viewModelFactory;
  }
}
