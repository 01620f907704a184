package tech.quamerel.judourili.di

import dagger.MapKey
import kotlin.annotation.MustBeDocumented

// Map key annotation for ViewModel multibindings.
@MapKey
@Target(AnnotationTarget.FUNCTION)
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewModelKey
