/*
 * Sets the widget mine activity's ViewModelProviderFactory: injectMembers pulls a factory from the
 * provider each time and hands it to the static setter, which stores it in the activity.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetMineActivityMembersInjector implements MembersInjector<WidgetMineActivity> {
  /**
   * Queried on every injectMembers call; sharing one factory across calls is left to the provider.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetMineActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetMineActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetMineActivity.viewModelFactory")
  public static void injectViewModelFactory(WidgetMineActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Assigned from outside the class, so the field cannot be private in the activity.
    instance.viewModelFactory = viewModelFactory;
  }
}
