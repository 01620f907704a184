/*
 * Injects a ProfileActivity by fetching a ViewModelProviderFactory from the held provider and
 * assigning it to the activity's viewModelFactory field through the static setter. injectMembers
 * does nothing else, so that field is the only state it touches.
 */
package tech.quamerel.judourili.ui.auth;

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
public final class ProfileActivityMembersInjector implements MembersInjector<ProfileActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public ProfileActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(ProfileActivity instance) {
    // Calling this twice on one activity fetches a factory twice and overwrites the field with the
    // second result.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.auth.ProfileActivity.viewModelFactory")
  public static void injectViewModelFactory(ProfileActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
