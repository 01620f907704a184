/*
 * Hands the activity its ViewModelProviderFactory: injectMembers asks the held provider for one
 * factory on each call and passes it to the static setter, which writes the activity's field
 * directly.
 */
package tech.quamerel.judourili.ui.subject;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class SubjectListActivityMembersInjector implements MembersInjector<SubjectListActivity> {
  /**
   * Read on each injectMembers call, so two injections of one activity may receive different
   * factories unless the provider returns a shared one.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public SubjectListActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(SubjectListActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("tech.quamerel.judourili.ui.subject.SubjectListActivity.viewModelFactory")
  public static void injectViewModelFactory(SubjectListActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    // Direct assignment from another class means the activity's field cannot be private.
    instance.viewModelFactory = viewModelFactory;
  }
}
