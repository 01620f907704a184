package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetRecommendFragmentMembersInjector implements MembersInjector<WidgetRecommendFragment> {
  /**
   * A direct field write, so the field cannot be private or final. A null argument is stored
   * without complaint.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetRecommendFragment.viewModelFactory")
  public static void injectViewModelFactory(WidgetRecommendFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
