/*
 * For each abstract method, @ContributesAndroidInjector makes Dagger generate a subcomponent and
 * an injector for the returned fragment type, so that fragment can be injected. The scope
 * annotation on a method becomes the scope of its generated subcomponent, so a binding with that
 * scope is shared within one fragment's component.
 */
package app.di

import dagger.Module
import dagger.android.ContributesAndroidInjector
import tech.quamerel.judourili.di.find.FindScope
import tech.quamerel.judourili.di.home.HomeScope
import tech.quamerel.judourili.di.mine.MineScope
import tech.quamerel.judourili.di.update.UpdateScope
import tech.quamerel.judourili.ui.main.find.FindFragment
import tech.quamerel.judourili.ui.main.home.HomeFragment
import tech.quamerel.judourili.ui.main.mine.MineFragment
import tech.quamerel.judourili.ui.main.update.UpdateFragment

/**
 * The four tabs of MainActivity, each in a subcomponent of MainActivity's.
 */
@Module
abstract class MainFragmentBuildersModule {
    @HomeScope
    @ContributesAndroidInjector
    abstract fun bindHomeFragment(): HomeFragment

    @FindScope
    @ContributesAndroidInjector
    abstract fun bindFindFragment(): FindFragment

    @UpdateScope
    @ContributesAndroidInjector
    abstract fun bindUpdateFragment(): UpdateFragment

    @MineScope
    @ContributesAndroidInjector
    abstract fun bindMineFragment(): MineFragment
}
