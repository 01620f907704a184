/*
 * Root Dagger graph: a single @Singleton component built from the listed modules, which injects
 * BaseApplication and, through the dagger.android maps, supplies each screen's injector.
 */
package app.di

import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton
import tech.quamerel.judourili.app.BaseApplication

/**
 * AndroidSupportInjectionModule supplies the injector maps that the contributed activity and
 * fragment subcomponents register into.
 */
@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class, ActivityBindingModule::class, DatabaseModule::class, ViewModelModule::class])
interface AppComponent : AndroidInjector<BaseApplication> {
    @Component.Factory
    abstract class AppComponentFactory : AndroidInjector.Factory<BaseApplication> {
        abstract override fun create(@BindsInstance instance: BaseApplication): AndroidInjector<BaseApplication>
    }
}
