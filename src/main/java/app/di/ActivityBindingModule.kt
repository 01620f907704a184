/*
 * Dagger's annotation processor turns each abstract method here into a small subcomponent for the
 * returned class, and it registers that subcomponent's factory in the map that dagger.android
 * consults at runtime. No code calls these methods. A screen gets its fields filled when it asks
 * the dagger.android injector to inject it, and the injector picks the factory by the screen's
 * class. Every generated subcomponent is a child of AppComponent, so injected screens draw on the
 * database, repository and ViewModel factory bindings installed there.
 */
package app.di

import dagger.Module
import dagger.android.ContributesAndroidInjector
import tech.quamerel.judourili.di.main.MainScope
import tech.quamerel.judourili.ui.add.AddSourceActivity
import tech.quamerel.judourili.ui.add.AuthorAddActivity
import tech.quamerel.judourili.ui.add.CollectionAddActivity
import tech.quamerel.judourili.ui.add.DiaryAddActivity
import tech.quamerel.judourili.ui.add.ReferenceAddActivity
import tech.quamerel.judourili.ui.add.ReferenceCateActivity
import tech.quamerel.judourili.ui.add.SentenceAddActivity
import tech.quamerel.judourili.ui.add.SourceSearchActivity
import tech.quamerel.judourili.ui.add.StatusAddActivity
import tech.quamerel.judourili.ui.auth.LoginActivity
import tech.quamerel.judourili.ui.auth.PhoneBindActivity
import tech.quamerel.judourili.ui.auth.ProfileActivity
import tech.quamerel.judourili.ui.auth.PwdResetActivity
import tech.quamerel.judourili.ui.auth.PwdSetActivity
import tech.quamerel.judourili.ui.auth.RegisterActivity
import tech.quamerel.judourili.ui.auth.SecurityActivity
import tech.quamerel.judourili.ui.author.AuthorDetailActivity
import tech.quamerel.judourili.ui.author.AuthorMoreInfoActivity
import tech.quamerel.judourili.ui.buzzword.BuzzwordDetailActivity
import tech.quamerel.judourili.ui.buzzword.BuzzwordListActivity
import tech.quamerel.judourili.ui.collection.CollectionChooseCreateFragment
import tech.quamerel.judourili.ui.collection.CollectionChooseListFragment
import tech.quamerel.judourili.ui.collection.CollectionChooseToastFragment
import tech.quamerel.judourili.ui.collection.CollectionDetailActivity
import tech.quamerel.judourili.ui.collection.CollectionFragment
import tech.quamerel.judourili.ui.collection.CollectionListActivity
import tech.quamerel.judourili.ui.comment.CommentDetailActivity
import tech.quamerel.judourili.ui.comment.MyCommentsActivity
import tech.quamerel.judourili.ui.contributor.ContributorsActivity
import tech.quamerel.judourili.ui.diary.DiaryDetailActivity
import tech.quamerel.judourili.ui.errata.ErrataAddActivity
import tech.quamerel.judourili.ui.errata.ErrataRecordsActivity
import tech.quamerel.judourili.ui.history.HistoryActivity
import tech.quamerel.judourili.ui.history.HistoryFragment
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.main.update.UpdateDiaryFragment
import tech.quamerel.judourili.ui.main.update.UpdateFollowFragment
import tech.quamerel.judourili.ui.main.update.UpdateSquareFragment
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.ui.message.MessageActivity
import tech.quamerel.judourili.ui.message.MessageCateActivity
import tech.quamerel.judourili.ui.mine.MyFavouritesActivity
import tech.quamerel.judourili.ui.mine.MyFavouritesFragment
import tech.quamerel.judourili.ui.mine.MyFavouritesSearchActivity
import tech.quamerel.judourili.ui.mine.MyFavouritesSearchFragment
import tech.quamerel.judourili.ui.mine.MyFollowsActivity
import tech.quamerel.judourili.ui.mine.MyFollowsFragment
import tech.quamerel.judourili.ui.mine.MyWorksActivity
import tech.quamerel.judourili.ui.mine.MyWorksFragment
import tech.quamerel.judourili.ui.poem.PoemDetailActivity
import tech.quamerel.judourili.ui.poem.PoemListActivity
import tech.quamerel.judourili.ui.post.PostDetailActivity
import tech.quamerel.judourili.ui.post.PostListActivity
import tech.quamerel.judourili.ui.privacy.PrivacyActivity
import tech.quamerel.judourili.ui.push.PushManageActivity
import tech.quamerel.judourili.ui.recommend.RecommendActivity
import tech.quamerel.judourili.ui.recommend.RecommendDetailActivity
import tech.quamerel.judourili.ui.reference.ReferenceDetailActivity
import tech.quamerel.judourili.ui.screenshot.ScreenshotActivity
import tech.quamerel.judourili.ui.search.SearchFragment
import tech.quamerel.judourili.ui.search.SearchGlobalActivity
import tech.quamerel.judourili.ui.sentence.SentenceDetailActivity
import tech.quamerel.judourili.ui.sentence.SentenceListActivity
import tech.quamerel.judourili.ui.setting.AboutActivity
import tech.quamerel.judourili.ui.setting.CacheManageActivity
import tech.quamerel.judourili.ui.setting.InputActivity
import tech.quamerel.judourili.ui.setting.RedeemCodeActivity
import tech.quamerel.judourili.ui.setting.SettingActivity
import tech.quamerel.judourili.ui.share.FontFragment
import tech.quamerel.judourili.ui.share.FontStoreActivity
import tech.quamerel.judourili.ui.share.ShareActivity
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.ui.status.StatusDetailActivity
import tech.quamerel.judourili.ui.subject.SubjectDetailActivity
import tech.quamerel.judourili.ui.subject.SubjectListActivity
import tech.quamerel.judourili.ui.tag.TagDetailActivity
import tech.quamerel.judourili.ui.tag.TagListActivity
import tech.quamerel.judourili.ui.task.CreditsActivity
import tech.quamerel.judourili.ui.task.ExchangeActivity
import tech.quamerel.judourili.ui.task.TaskActivity
import tech.quamerel.judourili.ui.user.UserDetailActivity
import tech.quamerel.judourili.ui.user.UserFollowersActivity
import tech.quamerel.judourili.ui.webview.X5WebViewActivity
import tech.quamerel.judourili.ui.widget.WidgetCollectionChooseFragment
import tech.quamerel.judourili.ui.widget.WidgetEditActivity
import tech.quamerel.judourili.ui.widget.WidgetHomeActivity
import tech.quamerel.judourili.ui.widget.WidgetMineActivity
import tech.quamerel.judourili.ui.widget.WidgetMineFragment
import tech.quamerel.judourili.ui.widget.WidgetRecommendFragment
import tech.quamerel.judourili.ui.widget.WidgetSettingActivity

/**
 * One injector for each Activity, Fragment and DialogFragment that Dagger fills. MainActivity gets
 * its own scope, and its four tabs are bound in MainFragmentBuildersModule.
 */
@Module
abstract class ActivityBindingModule {
    @MainScope
    @ContributesAndroidInjector(modules = [MainFragmentBuildersModule::class])
    abstract fun bindMainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun bindAboutActivity(): AboutActivity

    /**
     * Order has no effect on Dagger. From here the activity entries run alphabetically by class
     * name, and the fragment entries follow in their own alphabetical run, which makes a missing
     * or duplicated entry easy to spot.
     */
    @ContributesAndroidInjector
    abstract fun bindAddSourceActivity(): AddSourceActivity

    /**
     * Declaring the same class twice, here or in another module on the same component, fails the
     * build with a duplicate map key.
     */
    @ContributesAndroidInjector
    abstract fun bindAuthorAddActivity(): AuthorAddActivity

    /**
     * If a screen asks dagger.android to inject it but its class has no entry here, or in a module
     * installed in a parent subcomponent, injection throws at runtime; the build does not catch
     * the omission.
     */
    @ContributesAndroidInjector
    abstract fun bindAuthorDetailActivity(): AuthorDetailActivity

    /**
     * Method names are free to change, because Dagger reads only the annotation and the return
     * type, and that type must be a concrete class without type parameters.
     */
    @ContributesAndroidInjector
    abstract fun bindAuthorMoreInfoActivity(): AuthorMoreInfoActivity

    /**
     * Giving an entry modules that hold scoped bindings also requires a matching scope annotation
     * on the method, as bindMainActivity has; an unscoped subcomponent holding scoped bindings
     * fails the build.
     */
    @ContributesAndroidInjector
    abstract fun bindBuzzwordDetailActivity(): BuzzwordDetailActivity

    @ContributesAndroidInjector
    abstract fun bindBuzzwordListActivity(): BuzzwordListActivity

    @ContributesAndroidInjector
    abstract fun bindCacheManageActivity(): CacheManageActivity

    @ContributesAndroidInjector
    abstract fun bindCollectionAddActivity(): CollectionAddActivity

    @ContributesAndroidInjector
    abstract fun bindCollectionDetailActivity(): CollectionDetailActivity

    @ContributesAndroidInjector
    abstract fun bindCollectionListActivity(): CollectionListActivity

    @ContributesAndroidInjector
    abstract fun bindCommentDetailActivity(): CommentDetailActivity

    @ContributesAndroidInjector
    abstract fun bindContributorsActivity(): ContributorsActivity

    @ContributesAndroidInjector
    abstract fun bindCreditsActivity(): CreditsActivity

    @ContributesAndroidInjector
    abstract fun bindDiaryAddActivity(): DiaryAddActivity

    @ContributesAndroidInjector
    abstract fun bindDiaryDetailActivity(): DiaryDetailActivity

    @ContributesAndroidInjector
    abstract fun bindErrataAddActivity(): ErrataAddActivity

    @ContributesAndroidInjector
    abstract fun bindErrataRecordsActivity(): ErrataRecordsActivity

    @ContributesAndroidInjector
    abstract fun bindExchangeActivity(): ExchangeActivity

    @ContributesAndroidInjector
    abstract fun bindFontStoreActivity(): FontStoreActivity

    @ContributesAndroidInjector
    abstract fun bindHistoryActivity(): HistoryActivity

    @ContributesAndroidInjector
    abstract fun bindInputActivity(): InputActivity

    @ContributesAndroidInjector
    abstract fun bindLoginActivity(): LoginActivity

    @ContributesAndroidInjector
    abstract fun bindMemberActivity(): MemberActivity

    @ContributesAndroidInjector
    abstract fun bindMessageActivity(): MessageActivity

    @ContributesAndroidInjector
    abstract fun bindMessageCateActivity(): MessageCateActivity

    @ContributesAndroidInjector
    abstract fun bindMyCommentsActivity(): MyCommentsActivity

    @ContributesAndroidInjector
    abstract fun bindMyFavouritesActivity(): MyFavouritesActivity

    @ContributesAndroidInjector
    abstract fun bindMyFavouritesSearchActivity(): MyFavouritesSearchActivity

    @ContributesAndroidInjector
    abstract fun bindMyFollowsActivity(): MyFollowsActivity

    @ContributesAndroidInjector
    abstract fun bindMyWorksActivity(): MyWorksActivity

    @ContributesAndroidInjector
    abstract fun bindPhoneBindActivity(): PhoneBindActivity

    @ContributesAndroidInjector
    abstract fun bindPoemDetailActivity(): PoemDetailActivity

    @ContributesAndroidInjector
    abstract fun bindPoemListActivity(): PoemListActivity

    @ContributesAndroidInjector
    abstract fun bindPostDetailActivity(): PostDetailActivity

    @ContributesAndroidInjector
    abstract fun bindPostListActivity(): PostListActivity

    @ContributesAndroidInjector
    abstract fun bindPrivacyActivity(): PrivacyActivity

    @ContributesAndroidInjector
    abstract fun bindProfileActivity(): ProfileActivity

    @ContributesAndroidInjector
    abstract fun bindPushManageActivity(): PushManageActivity

    @ContributesAndroidInjector
    abstract fun bindPwdResetActivity(): PwdResetActivity

    @ContributesAndroidInjector
    abstract fun bindPwdSetActivity(): PwdSetActivity

    @ContributesAndroidInjector
    abstract fun bindRecommendActivity(): RecommendActivity

    @ContributesAndroidInjector
    abstract fun bindRecommendDetailActivity(): RecommendDetailActivity

    @ContributesAndroidInjector
    abstract fun bindRedeemCodeActivity(): RedeemCodeActivity

    @ContributesAndroidInjector
    abstract fun bindReferenceAddActivity(): ReferenceAddActivity

    @ContributesAndroidInjector
    abstract fun bindReferenceCateActivity(): ReferenceCateActivity

    @ContributesAndroidInjector
    abstract fun bindReferenceDetailActivity(): ReferenceDetailActivity

    @ContributesAndroidInjector
    abstract fun bindRegisterActivity(): RegisterActivity

    @ContributesAndroidInjector
    abstract fun bindScreenshotActivity(): ScreenshotActivity

    @ContributesAndroidInjector
    abstract fun bindSearchGlobalActivity(): SearchGlobalActivity

    @ContributesAndroidInjector
    abstract fun bindSecurityActivity(): SecurityActivity

    @ContributesAndroidInjector
    abstract fun bindSentenceAddActivity(): SentenceAddActivity

    @ContributesAndroidInjector
    abstract fun bindSentenceDetailActivity(): SentenceDetailActivity

    @ContributesAndroidInjector
    abstract fun bindSentenceListActivity(): SentenceListActivity

    @ContributesAndroidInjector
    abstract fun bindSettingActivity(): SettingActivity

    @ContributesAndroidInjector
    abstract fun bindShareActivity(): ShareActivity

    @ContributesAndroidInjector
    abstract fun bindSourceSearchActivity(): SourceSearchActivity

    @ContributesAndroidInjector
    abstract fun bindSplashActivity(): SplashActivity

    @ContributesAndroidInjector
    abstract fun bindStatusAddActivity(): StatusAddActivity

    @ContributesAndroidInjector
    abstract fun bindStatusDetailActivity(): StatusDetailActivity

    @ContributesAndroidInjector
    abstract fun bindSubjectDetailActivity(): SubjectDetailActivity

    @ContributesAndroidInjector
    abstract fun bindSubjectListActivity(): SubjectListActivity

    @ContributesAndroidInjector
    abstract fun bindTagDetailActivity(): TagDetailActivity

    @ContributesAndroidInjector
    abstract fun bindTagListActivity(): TagListActivity

    @ContributesAndroidInjector
    abstract fun bindTaskActivity(): TaskActivity

    @ContributesAndroidInjector
    abstract fun bindUserDetailActivity(): UserDetailActivity

    @ContributesAndroidInjector
    abstract fun bindUserFollowersActivity(): UserFollowersActivity

    @ContributesAndroidInjector
    abstract fun bindWidgetEditActivity(): WidgetEditActivity

    @ContributesAndroidInjector
    abstract fun bindWidgetHomeActivity(): WidgetHomeActivity

    @ContributesAndroidInjector
    abstract fun bindWidgetMineActivity(): WidgetMineActivity

    @ContributesAndroidInjector
    abstract fun bindWidgetSettingActivity(): WidgetSettingActivity

    @ContributesAndroidInjector
    abstract fun bindX5WebViewActivity(): X5WebViewActivity

    /**
     * Support-library fragment injection uses the nearest HasAndroidInjector among parent
     * fragments, then the activity, then the application. If a host closer than the application
     * implements it, the lookup stops there and these application-level entries are not consulted.
     */
    @ContributesAndroidInjector
    abstract fun bindCollectionChooseCreateFragment(): CollectionChooseCreateFragment

    @ContributesAndroidInjector
    abstract fun bindCollectionChooseListFragment(): CollectionChooseListFragment

    @ContributesAndroidInjector
    abstract fun bindCollectionChooseToastFragment(): CollectionChooseToastFragment

    @ContributesAndroidInjector
    abstract fun bindCollectionFragment(): CollectionFragment

    @ContributesAndroidInjector
    abstract fun bindFontFragment(): FontFragment

    @ContributesAndroidInjector
    abstract fun bindHistoryFragment(): HistoryFragment

    /**
     * Activity and fragment entries are independent: injecting MyFavouritesActivity does not
     * inject the fragments it shows, so each fragment that injects itself needs its own entry.
     */
    @ContributesAndroidInjector
    abstract fun bindMyFavouritesFragment(): MyFavouritesFragment

    @ContributesAndroidInjector
    abstract fun bindMyFavouritesSearchFragment(): MyFavouritesSearchFragment

    @ContributesAndroidInjector
    abstract fun bindMyFollowsFragment(): MyFollowsFragment

    @ContributesAndroidInjector
    abstract fun bindMyWorksFragment(): MyWorksFragment

    @ContributesAndroidInjector
    abstract fun bindSearchFragment(): SearchFragment

    @ContributesAndroidInjector
    abstract fun bindUpdateDiaryFragment(): UpdateDiaryFragment

    @ContributesAndroidInjector
    abstract fun bindUpdateFollowFragment(): UpdateFollowFragment

    @ContributesAndroidInjector
    abstract fun bindUpdateSquareFragment(): UpdateSquareFragment

    @ContributesAndroidInjector
    abstract fun bindWidgetCollectionChooseFragment(): WidgetCollectionChooseFragment

    @ContributesAndroidInjector
    abstract fun bindWidgetMineFragment(): WidgetMineFragment

    @ContributesAndroidInjector
    abstract fun bindWidgetRecommendFragment(): WidgetRecommendFragment
}
