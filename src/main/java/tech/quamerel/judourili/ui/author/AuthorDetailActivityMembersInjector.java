/*
 * Gives an AuthorDetailActivity its ViewModelProviderFactory: injectMembers asks the provider
 * passed to the constructor for a factory and hands it to the static setter, which assigns the
 * activity's viewModelFactory field. The provider is queried on every call, not once up front.
 */
package tech.quamerel.judourili.ui.author;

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
public final class AuthorDetailActivityMembersInjector implements MembersInjector<AuthorDetailActivity> {
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public AuthorDetailActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(AuthorDetailActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.author.AuthorDetailActivity.viewModelFactory")
  public static void injectViewModelFactory(AuthorDetailActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Plain field write, so the field cannot be private; a null factory passed in is stored
    // without complaint.
    instance.viewModelFactory = viewModelFactory;
  }
}
