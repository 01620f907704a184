package tech.quamerel.judourili.ui.task;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class TaskActivityMembersInjector implements MembersInjector<TaskActivity> {
  /**
   * Stores the factory as given and replaces any previous value. A null argument passes through
   * unchecked.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.task.TaskActivity.viewModelFactory")
  public static void injectViewModelFactory(TaskActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
