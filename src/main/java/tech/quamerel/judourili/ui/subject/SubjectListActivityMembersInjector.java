package tech.quamerel.judourili.ui.subject;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class SubjectListActivityMembersInjector implements MembersInjector<SubjectListActivity> {
  /**
   * Sets the field directly, so viewModelFactory must stay non-private, and the signature string
   * must follow any rename of it.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.subject.SubjectListActivity.viewModelFactory")
  public static void injectViewModelFactory(SubjectListActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
