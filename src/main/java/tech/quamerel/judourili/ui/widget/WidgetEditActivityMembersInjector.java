/*
 * Hands the widget edit activity a ViewModelProviderFactory: injectMembers gets one from the
 * stored provider on each call and passes it to the static setter, which assigns the activity's
 * field.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetEditActivityMembersInjector implements MembersInjector<WidgetEditActivity> {
  /**
   * Its get() runs once per injection; the injector itself caches nothing.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetEditActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetEditActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The signature string names the field written below; the two must be kept in step.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetEditActivity.viewModelFactory")
  public static void injectViewModelFactory(WidgetEditActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
