/*
 * Builds TaskViewModel objects with no dependencies, a fresh instance per get() or newInstance()
 * call.
 */
package tech.quamerel.judourili.viewmodel;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class TaskViewModelFactory implements dagger.internal.Factory<TaskViewModel> {
  @Override
  public TaskViewModel get() {
    return newInstance();
  }

  public static TaskViewModelFactory create() {
    // Hands out one shared factory, initialized lazily through the holder class.
    return TaskViewModelFactoryHolder.INSTANCE;
  }

  public static TaskViewModel newInstance() {
    return new TaskViewModel();
  }

  private static final class TaskViewModelFactoryHolder {
    private static final TaskViewModelFactory INSTANCE = new TaskViewModelFactory();
  }
}
