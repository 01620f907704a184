/*
 * Gives the widget recommend fragment a ViewModelProviderFactory: injectMembers asks the held
 * provider for one on every call and routes it through the static setter, which writes the
 * fragment's field.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetRecommendFragmentMembersInjector implements MembersInjector<WidgetRecommendFragment> {
  /**
   * Not cached by value: each injection calls get() again, so reuse depends entirely on the
   * provider.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetRecommendFragmentMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetRecommendFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetRecommendFragment.viewModelFactory")
  public static void injectViewModelFactory(WidgetRecommendFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    // A second injection overwrites the first value, since the field is assigned unconditionally.
    instance.viewModelFactory = viewModelFactory;
  }
}
