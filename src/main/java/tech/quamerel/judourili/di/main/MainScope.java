package tech.quamerel.judourili.di.main;

public @interface MainScope { }
