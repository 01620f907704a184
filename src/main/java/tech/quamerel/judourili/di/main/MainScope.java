/*
 * Documented scope annotation, kept at runtime, that ties marked bindings to the lifetime of a
 * scoped component.
 */
package tech.quamerel.judourili.di.main;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MainScope { }
