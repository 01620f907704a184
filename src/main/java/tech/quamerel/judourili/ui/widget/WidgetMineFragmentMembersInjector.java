/*
 * Injects the widget mine fragment's viewModelFactory: each call to injectMembers fetches a
 * factory from the stored provider and passes it to the static setter, which assigns the field.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetMineFragmentMembersInjector implements MembersInjector<WidgetMineFragment> {
  /**
   * Kept for the injector's lifetime; get() is called anew for each injection.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetMineFragmentMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetMineFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The annotation's string and the assigned field name the same member, so a rename must change
   * both.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetMineFragment.viewModelFactory")
  public static void injectViewModelFactory(WidgetMineFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
