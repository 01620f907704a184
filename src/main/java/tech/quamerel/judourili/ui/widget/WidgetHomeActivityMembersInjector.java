package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetHomeActivityMembersInjector implements MembersInjector<WidgetHomeActivity> {
  /**
   * The signature string must match the real field path exactly. Keep it in step if
   * WidgetHomeActivity's field is renamed.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetHomeActivity.viewModelFactory")
  public static void injectViewModelFactory(WidgetHomeActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
