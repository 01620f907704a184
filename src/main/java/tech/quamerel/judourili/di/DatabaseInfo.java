package tech.quamerel.judourili.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifier for the Database information
 * */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseInfo { }
