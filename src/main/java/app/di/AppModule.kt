/*
 * Empty Dagger module installed in AppComponent; it adds no bindings.
 */
package app.di

import dagger.Module

@Module
abstract class AppModule {
}
