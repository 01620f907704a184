/*
 * Fills two fields of a CollectionChooseCreateFragment: a DispatchingAndroidInjector for its
 * children and a ViewModelProviderFactory. The constructor keeps one provider for each, and
 * injectMembers calls both providers in turn, passing each result to its own static setter, which
 * assigns the matching field directly. Each setter can also be called alone, for example to set
 * just one field.
 */
package tech.quamerel.judourili.ui.collection;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CollectionChooseCreateFragmentMembersInjector implements MembersInjector<CollectionChooseCreateFragment> {
  // Supplies the dispatching injector stored in the fragment's childInjector field, used for
  // objects the fragment itself injects.
  private final Provider<DispatchingAndroidInjector<Object>> childInjectorProvider;

  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public CollectionChooseCreateFragmentMembersInjector(
      Provider<DispatchingAndroidInjector<Object>> childInjectorProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.childInjectorProvider = childInjectorProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(CollectionChooseCreateFragment instance) {
    // The order is fixed: childInjector is set first, so if this get() throws, viewModelFactory is
    // never set either, and the exception reaches the caller.
    injectChildInjector(instance, childInjectorProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.collection.CollectionChooseCreateFragment.childInjector")
  public static void injectChildInjector(CollectionChooseCreateFragment instance,
      DispatchingAndroidInjector<Object> childInjector) {
    // A direct field write, so childInjector must be visible from this package; a null argument is
    // stored as is.
    instance.childInjector = childInjector;
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.collection.CollectionChooseCreateFragment.viewModelFactory")
  public static void injectViewModelFactory(CollectionChooseCreateFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
