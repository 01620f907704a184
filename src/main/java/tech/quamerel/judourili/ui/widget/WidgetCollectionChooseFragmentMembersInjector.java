/*
 * Fills two fields of the widget collection chooser fragment: a DispatchingAndroidInjector for its
 * child fragments and a ViewModelProviderFactory. injectMembers asks each held provider for a
 * fresh value and passes it to a matching static setter, child injector first. The two setters are
 * independent, so each can also be called alone with a value obtained elsewhere.
 */
package tech.quamerel.judourili.ui.widget;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class WidgetCollectionChooseFragmentMembersInjector implements MembersInjector<WidgetCollectionChooseFragment> {
  /**
   * Supplies the injector the fragment keeps for its child fragments; like the factory provider,
   * it is queried on every injectMembers call.
   */
  private final Provider<DispatchingAndroidInjector<Object>> childFragmentInjectorProvider;
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public WidgetCollectionChooseFragmentMembersInjector(Provider<DispatchingAndroidInjector<Object>> childFragmentInjectorProvider, Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.childFragmentInjectorProvider = childFragmentInjectorProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(WidgetCollectionChooseFragment instance) {
    // Neither setter reads the other field, so swapping these two lines would not change the
    // stored values.
    injectChildFragmentInjector(instance, childFragmentInjectorProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Each annotation names the field its setter writes; renaming a field means updating its string
   * as well.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetCollectionChooseFragment.childFragmentInjector")
  public static void injectChildFragmentInjector(WidgetCollectionChooseFragment instance,
      DispatchingAndroidInjector<Object> childFragmentInjector) {
    // Direct write, so this field must be visible to classes in the package.
    instance.childFragmentInjector = childFragmentInjector;
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.widget.WidgetCollectionChooseFragment.viewModelFactory")
  public static void injectViewModelFactory(WidgetCollectionChooseFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
