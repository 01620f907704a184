/*
 * Supplies the widget home activity's viewModelFactory: on each injectMembers call a factory is
 * taken from the held provider and passed to the static setter, which writes the field.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetHomeActivityMembersInjector implements MembersInjector<WidgetHomeActivity> {
  /**
   * Not asked for anything until injection, and asked again on each later injection.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetHomeActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetHomeActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetHomeActivity.viewModelFactory")
  public static void injectViewModelFactory(WidgetHomeActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // No null check, so whatever the provider returns, null included, is what the field ends up
    // holding.
    instance.viewModelFactory = viewModelFactory;
  }
}
