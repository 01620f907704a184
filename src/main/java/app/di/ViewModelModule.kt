/*
 * Dagger gathers the @IntoMap entries below into one map from ViewModel class to ViewModel, and
 * that map can also be injected with Provider values. Injecting ViewModelProvider.Factory yields
 * ViewModelProviderFactory. Because the module sits in AppComponent, every screen subcomponent can
 * obtain both.
 */
package app.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import tech.quamerel.judourili.di.ViewModelKey
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.viewmodel.ADViewModel
import tech.quamerel.judourili.viewmodel.AuthViewModel
import tech.quamerel.judourili.viewmodel.AuthorViewModel
import tech.quamerel.judourili.viewmodel.BuzzwordViewModel
import tech.quamerel.judourili.viewmodel.CacheViewModel
import tech.quamerel.judourili.viewmodel.CollectionViewModel
import tech.quamerel.judourili.viewmodel.CommentViewModel
import tech.quamerel.judourili.viewmodel.ContributorViewModel
import tech.quamerel.judourili.viewmodel.DiaryViewModel
import tech.quamerel.judourili.viewmodel.ErrataViewModel
import tech.quamerel.judourili.viewmodel.FavouriteViewModel
import tech.quamerel.judourili.viewmodel.FindViewModel
import tech.quamerel.judourili.viewmodel.FollowViewModel
import tech.quamerel.judourili.viewmodel.FontViewModel
import tech.quamerel.judourili.viewmodel.GlobalViewModel
import tech.quamerel.judourili.viewmodel.PayViewModel
import tech.quamerel.judourili.viewmodel.PictureViewModel
import tech.quamerel.judourili.viewmodel.PoemViewModel
import tech.quamerel.judourili.viewmodel.PostViewModel
import tech.quamerel.judourili.viewmodel.ProductViewModel
import tech.quamerel.judourili.viewmodel.ReferenceViewModel
import tech.quamerel.judourili.viewmodel.ReportViewModel
import tech.quamerel.judourili.viewmodel.SearchViewModel
import tech.quamerel.judourili.viewmodel.SentenceViewModel
import tech.quamerel.judourili.viewmodel.ShareViewModel
import tech.quamerel.judourili.viewmodel.StatusViewModel
import tech.quamerel.judourili.viewmodel.SubjectViewModel
import tech.quamerel.judourili.viewmodel.TagViewModel
import tech.quamerel.judourili.viewmodel.TaskViewModel
import tech.quamerel.judourili.viewmodel.UploadViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel
import tech.quamerel.judourili.viewmodel.WidgetViewModel

@Module
abstract class ViewModelModule {
    @Binds
    abstract fun bindViewModelFactory(factory: ViewModelProviderFactory): ViewModelProvider.Factory

    @Binds
    @IntoMap
    @ViewModelKey(ADViewModel::class)
    abstract fun bindADViewModel(viewModel: ADViewModel): ViewModel

    /**
     * Keep the key class and the parameter type the same. A mismatch still compiles, but a lookup
     * by the key would return an object of the other class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(AuthViewModel::class)
    abstract fun bindAuthViewModel(viewModel: AuthViewModel): ViewModel

    /**
     * Two entries with the same key class fail the build as duplicate map keys.
     */
    @Binds
    @IntoMap
    @ViewModelKey(AuthorViewModel::class)
    abstract fun bindAuthorViewModel(viewModel: AuthorViewModel): ViewModel

    /**
     * Because this module is installed in AppComponent, each ViewModel here may depend only on
     * AppComponent bindings. Needing something bound only inside a screen's subcomponent is a
     * compile-time missing-binding error.
     */
    @Binds
    @IntoMap
    @ViewModelKey(BuzzwordViewModel::class)
    abstract fun bindBuzzwordViewModel(viewModel: BuzzwordViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CacheViewModel::class)
    abstract fun bindCacheViewModel(viewModel: CacheViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CollectionViewModel::class)
    abstract fun bindCollectionViewModel(viewModel: CollectionViewModel): ViewModel

    /**
     * No scope is applied here, so unless a ViewModel class carries its own scope annotation, each
     * provider call creates a new instance. When used through ViewModelProvider, the factory is
     * consulted only when the owner's ViewModelStore lacks that class, so one instance is kept per
     * owner and key.
     */
    @Binds
    @IntoMap
    @ViewModelKey(CommentViewModel::class)
    abstract fun bindCommentViewModel(viewModel: CommentViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ContributorViewModel::class)
    abstract fun bindContributorViewModel(viewModel: ContributorViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(DiaryViewModel::class)
    abstract fun bindDiaryViewModel(viewModel: DiaryViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ErrataViewModel::class)
    abstract fun bindErrataViewModel(viewModel: ErrataViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FavouriteViewModel::class)
    abstract fun bindFavouriteViewModel(viewModel: FavouriteViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FindViewModel::class)
    abstract fun bindFindViewModel(viewModel: FindViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FollowViewModel::class)
    abstract fun bindFollowViewModel(viewModel: FollowViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FontViewModel::class)
    abstract fun bindFontViewModel(viewModel: FontViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GlobalViewModel::class)
    abstract fun bindGlobalViewModel(viewModel: GlobalViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PayViewModel::class)
    abstract fun bindPayViewModel(viewModel: PayViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PictureViewModel::class)
    abstract fun bindPictureViewModel(viewModel: PictureViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PoemViewModel::class)
    abstract fun bindPoemViewModel(viewModel: PoemViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PostViewModel::class)
    abstract fun bindPostViewModel(viewModel: PostViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ProductViewModel::class)
    abstract fun bindProductViewModel(viewModel: ProductViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ReferenceViewModel::class)
    abstract fun bindReferenceViewModel(viewModel: ReferenceViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ReportViewModel::class)
    abstract fun bindReportViewModel(viewModel: ReportViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(SearchViewModel::class)
    abstract fun bindSearchViewModel(viewModel: SearchViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(SentenceViewModel::class)
    abstract fun bindSentenceViewModel(viewModel: SentenceViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ShareViewModel::class)
    abstract fun bindShareViewModel(viewModel: ShareViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(StatusViewModel::class)
    abstract fun bindStatusViewModel(viewModel: StatusViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(SubjectViewModel::class)
    abstract fun bindSubjectViewModel(viewModel: SubjectViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(TagViewModel::class)
    abstract fun bindTagViewModel(viewModel: TagViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(TaskViewModel::class)
    abstract fun bindTaskViewModel(viewModel: TaskViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UploadViewModel::class)
    abstract fun bindUploadViewModel(viewModel: UploadViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UserViewModel::class)
    abstract fun bindUserViewModel(viewModel: UserViewModel): ViewModel

    /**
     * A new ViewModel needs an entry shaped like these; without one, the map holds no provider for
     * its class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(WidgetViewModel::class)
    abstract fun bindWidgetViewModel(viewModel: WidgetViewModel): ViewModel
}
