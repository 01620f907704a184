/*
 * Injects the task activity's viewModelFactory: injectMembers obtains a factory from the stored
 * provider on each call and forwards it to the static setter, which assigns the field.
 */
package tech.quamerel.judourili.ui.task;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import javax.inject.Provider;

import tech.quamerel.judourili.di.ViewModelProviderFactory;

@DaggerGenerated
public final class TaskActivityMembersInjector implements MembersInjector<TaskActivity> {
  /**
   * Consulted freshly on every injection, with reuse of the factory left to the provider.
   */
  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public TaskActivityMembersInjector(Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(TaskActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The string here and the field assigned below must name the same member.
   */
  @InjectedFieldSignature("tech.quamerel.judourili.ui.task.TaskActivity.viewModelFactory")
  public static void injectViewModelFactory(TaskActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
