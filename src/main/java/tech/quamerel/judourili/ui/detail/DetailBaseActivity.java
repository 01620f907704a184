/*
 * Drives the shared frame of every detail screen. It inflates the common layout, places the
 * subclass layout in fl_detail_extra, and runs a single MultiTypeAdapter for content, ad and
 * comment rows. Data comes in through loadADs (pull-to-refresh, retry) and loadComments (first
 * page, load more, tab switch) and lands in detailAd, hotComments and latestComments. Every change
 * ends in refreshComments, where the subclass rebuilds totalItems. onPreInit must finish before
 * anything else runs, because it creates commentViewModel, the views and the ad placement id that
 * the ad binders, onResume and onDestroy all use.
 */
package tech.quamerel.judourili.ui.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import app.image.Reloadable;
import me.drakeet.multitype.MultiTypeAdapter;
import tech.quamerel.judourili.R;
import tech.quamerel.judourili.di.ViewModelProviderFactory;
import tech.quamerel.judourili.event.MessageEvent;
import tech.quamerel.judourili.model.ADBean;
import tech.quamerel.judourili.model.BlankBean;
import tech.quamerel.judourili.model.CommentBean;
import tech.quamerel.judourili.model.CommentEmptyBean;
import tech.quamerel.judourili.model.CommentHeaderBean;
import tech.quamerel.judourili.model.EmptyBean;
import tech.quamerel.judourili.model.FavouriteBean;
import tech.quamerel.judourili.model.Response;
import tech.quamerel.judourili.network.ApiCallback;
import tech.quamerel.judourili.network.ApiException;
import tech.quamerel.judourili.ui.ad.CommentDSPItemBinder;
import tech.quamerel.judourili.ui.ad.DetailDSPItemBinder;
import tech.quamerel.judourili.ui.ad.DspCloseListener;
import tech.quamerel.judourili.ui.base.BaseActivity;
import tech.quamerel.judourili.ui.comment.CommentActionListener;
import tech.quamerel.judourili.ui.comment.CommentHeaderBinder;
import tech.quamerel.judourili.ui.comment.CommentHeaderView;
import tech.quamerel.judourili.ui.comment.CommentInputView;
import tech.quamerel.judourili.ui.comment.CommentItemBinder;
import tech.quamerel.judourili.ui.comment.CommentTypeSelector;
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog;
import tech.quamerel.judourili.ui.dialog.AlertViewDialog;
import tech.quamerel.judourili.ui.other.EmptyViewBinder;
import tech.quamerel.judourili.ui.poem.PoemAnnotationView;
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout;
import tech.quamerel.judourili.util.JumpRouter;
import tech.quamerel.judourili.util.UserSessionUtil;
import tech.quamerel.judourili.util.ad.gdt.GDTManager;
import tech.quamerel.judourili.viewmodel.ADViewModel;
import tech.quamerel.judourili.viewmodel.CommentViewModel;
import tech.quamerel.judourili.viewmodel.FavouriteViewModel;
import tech.quamerel.judourili.viewmodel.ReportViewModel;

/**
 * Common page of the detail screens (sentence, poem, post, subject, buzzword, status): the
 * content row the subclass registers, the detail ad (position 10002), the comment header with
 * hot and latest tabs, the comments, the bottom handle bar and the comment input.
 * <p>
 * A subclass fills totalItems in refreshComments, loads its content in loadADs and reacts to the
 * handle bar in onHandleClick. Its own views come from getLayoutRes, laid over the common page.
 * Favourite and collect results of the content arrive as *_HANDLE_MSG events and are handed to
 * the matching on*Handled hook.
 */
public class DetailBaseActivity extends BaseActivity implements Reloadable, CommentActionListener,
        DspCloseListener, DetailDSPItemBinder.AdListener, DetailBrandItemBinder.OnAdClickListener {

    /**
     * Every ViewModelProvider in this class is built from it, so it must be injected before
     * onPreInit runs.
     */
    @Inject
    public ViewModelProviderFactory viewModelFactory;

    /**
     * Empty until a subclass sets it; loadComments copies it for each request so that pages
     * arriving after it changes can be dropped.
     */
    protected String targetId = "";
    protected String targetType = "";
    protected CommentViewModel commentViewModel;
    private ReportViewModel reportViewModel;
    private FavouriteViewModel commentFavouriteViewModel;

    protected final MultiTypeAdapter multiAdapter = new MultiTypeAdapter();
    protected final ArrayList<Object> totalItems = new ArrayList<>();
    protected final ArrayList<CommentBean> hotComments = new ArrayList<>();
    protected final ArrayList<CommentBean> latestComments = new ArrayList<>();
    protected final CommentHeaderBean commentHeaderBean = new CommentHeaderBean();
    protected final CommentEmptyBean emptyCommentBean = new CommentEmptyBean();
    protected final EmptyBean emptyBean = new EmptyBean();
    /**
     * True by default, so the hot tab is selected first; it also decides which list loadComments
     * asks the server for.
     */
    protected boolean isHotMode = true;
    /**
     * Null when the last successful load returned no ads; a failed load leaves the previous value.
     */
    protected ADBean detailAd;
    /**
     * Taken once per activity from GDTManager's sequence and shared by both ad binders, onResume
     * and onDestroy, so all ads of this page are resumed and released together.
     */
    protected int adPlacementId;
    /**
     * Running sum of the dy values the scroll listener reports; only scrollToTop sets it back to
     * 0.
     */
    protected int scrollY;

    protected CustomRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected DetailHandleView handleView;
    protected CommentInputView commentInputView;
    protected TextView titleTextView;
    protected View bgImageView;
    protected View pictureImageView;
    protected View historyActionBarItem;
    protected DetailRoundView randomRoundView;
    protected DetailRoundView secondaryRoundView;
    protected DetailRoundView tertiaryRoundView;
    protected PoemAnnotationView poemAnnotationView;

    /** The comment a reply in the input goes to. */
    private CommentBean replyComment;
    /**
     * Starts true and flips only when the scroll direction works against the current state.
     */
    private boolean toolbarVisible = true;

    public ViewModelProviderFactory getViewModelFactory() {
        return viewModelFactory;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    /**
     * Built lazily on the first call and reused after that.
     */
    public ReportViewModel getReportViewModel() {
        if (reportViewModel == null) {
            reportViewModel = new ViewModelProvider(this, viewModelFactory).get(ReportViewModel.class);
        }
        return reportViewModel;
    }

    /** The subclass's own views, laid over the common page. */
    protected int getLayoutRes() {
        return R.layout.activity_detail;
    }

    @Override
    public boolean usesEventBus() {
        return true;
    }

    @Override
    public void onPreInit(Bundle savedInstanceState) {
        super.onPreInit(savedInstanceState);
        commentViewModel = new ViewModelProvider(this, viewModelFactory).get(CommentViewModel.class);
        // Taken before setupAdapter runs, because the ad binders are given this id.
        adPlacementId = GDTManager.Companion.getInstance().nextSequence();
        setContentView(R.layout.activity_detail);
        // A subclass that keeps the default layout adds nothing; any other layout is inflated into
        // fl_detail_extra and attached right away.
        if (getLayoutRes() != R.layout.activity_detail) {
            getLayoutInflater().inflate(getLayoutRes(), (ViewGroup) findViewById(R.id.fl_detail_extra), true);
        }
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.rv_detail);
        handleView = findViewById(R.id.view_detail_handle);
        commentInputView = findViewById(R.id.view_comment_input);
        titleTextView = findViewById(R.id.tv_action_bar_title);
        bgImageView = findViewById(R.id.iv_detail_bg);
        pictureImageView = findViewById(R.id.iv_detail_picture);
        historyActionBarItem = findViewById(R.id.view_action_bar_history);
        randomRoundView = findViewById(R.id.view_detail_random);

        findViewById(R.id.view_action_bar_back).setOnClickListener(v -> finish());
        historyActionBarItem.setOnClickListener(v -> onHistoryClick());
        findViewById(R.id.view_action_bar_more).setOnClickListener(v -> onMoreClick());
        randomRoundView.setOnClickListener(v -> {
            randomRoundView.startRotating();
            scrollToTop();
        });
        handleView.setClickListener(this::onHandleClick);
        commentInputView.setClickListener(this::sendComment);
        commentHeaderBean.setHot(isHotMode);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                scrollY += dy;
                onScrolledBy(dy);
                // Flips only when the direction changes. Scrolling down (dy > 0) while visible
                // hides it, and scrolling up while hidden shows it. For example, dy = 12 with
                // toolbarVisible true sets it to false and slides the random button 42.5 dp to the
                // right. dy = 0 changes nothing.
                if (dy > 0 && toolbarVisible || dy < 0 && !toolbarVisible) {
                    toolbarVisible = !toolbarVisible;
                    randomRoundView.animate().setDuration(250)
                            .translationX(toolbarVisible ? 0f : SizeUtils.dp2px(42.5f)).start();
                    onToolbarVisibilityChanged(toolbarVisible);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // The keyboard closes as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    commentInputView.hideKeyboard();
                }
            }
        });
        refreshLayout.setCustomRefreshListener(new CustomRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                loadADs();
            }

            @Override
            public void onLoadMore() {
                // Load more always fetches the next page of the tab currently shown.
                loadComments(false);
            }

            @Override
            public void onHeaderPositionChanged(int position) {
                onPullOffset(position);
            }
        });
        // Runs last so the ad binders receive an adPlacementId that is already set.
        setupAdapter();
    }

    /** Registers the rows every detail page has; the subclass adds its content row and sets the adapter. */
    protected void setupAdapter() {
        // Tab taps on the header go to switchCommentTab; its stuck and unstuck callbacks do
        // nothing here.
        multiAdapter.register(CommentHeaderBean.class, new CommentHeaderBinder(new CommentHeaderView.StateListener() {
            @Override
            public void onStuck() {
            }

            @Override
            public void onUnstuck() {
            }
        }, this::switchCommentTab, false));
        multiAdapter.register(CommentEmptyBean.class, new DetailNoCommentBinder());
        multiAdapter.register(EmptyBean.class, new EmptyViewBinder(this));
        // Each comment row is drawn by one of two binders, chosen per item by
        // CommentTypeSelector's default selector.
        multiAdapter.register(CommentBean.class)
                .to(new CommentItemBinder(this, false), new CommentDSPItemBinder(this, adPlacementId, false))
                .withClassLinker(CommentTypeSelector.Companion.getDEFAULT_SELECTOR());
        // Ads whose content type is AD_CONTENT_TYPE_DSP use the DSP binder; every other type uses
        // the brand binder.
        multiAdapter.register(ADBean.class)
                .to(new DetailBrandItemBinder(this), new DetailDSPItemBinder(this, adPlacementId))
                .withClassLinker((position, ad) -> ad.getContentType() == ADBean.AD_CONTENT_TYPE_DSP
                        ? DetailDSPItemBinder.class : DetailBrandItemBinder.class);
    }

    /** Loads the detail ad; subclasses load their content here too, so pull-to-refresh reloads everything. */
    protected void loadADs() {
        // When a subclass returns false from hasAds, this whole method does nothing,
        // refreshComments included.
        if (!hasAds()) return;
        new ViewModelProvider(this, viewModelFactory).get(ADViewModel.class)
                .loadAds(ADBean.AD_POSITION_CODE_DETAIL_BOTTOM, (success, ads) -> {
                    // A failed request changes nothing, not even detailAd, and skips
                    // refreshComments.
                    if (!success) return;
                    // Only the first ad is kept; a null or empty list clears detailAd.
                    detailAd = ads == null || ads.isEmpty() ? null : ads.get(0);
                    if (detailAd != null) detailAd.getDetailAD();
                    refreshComments(false);
                });
    }

    /** First page (isInitial) or the next page of the current tab's comments. */
    protected void loadComments(boolean isInitial) {
        // Copied so the callbacks can compare it with targetId when the answer arrives; a subclass
        // that switches content changes targetId and so makes pending pages stale.
        final String requestId = targetId;
        commentViewModel.listComments(isInitial, targetId, targetType, isHotMode, null,
                new CommentViewModel.PageCallback<Response<CommentBean>>() {
                    @Override
                    public void onSuccess(boolean isHot, Response<CommentBean> response) {
                        // A late page for content that has since been replaced is dropped.
                        if (!TextUtils.equals(requestId, targetId)) return;
                        // The list is chosen by the isHot value the callback reports, not by the
                        // current isHotMode, so a page for the tab just left still lands in its
                        // own list.
                        List<CommentBean> comments = isHot ? hotComments : latestComments;
                        // A first page replaces the list and later pages are appended; null data
                        // leaves the list unchanged.
                        if (isInitial) comments.clear();
                        if (response.getData() != null) comments.addAll(response.getData());
                        refreshComments(false);
                    }

                    @Override
                    public void onError(boolean isHot, ApiException error) {
                        // Errors for stale content are dropped too; otherwise
                        // refreshComments(true) lets the subclass show the failure.
                        if (TextUtils.equals(requestId, targetId)) refreshComments(true);
                    }
                });
    }

    private void switchCommentTab(boolean hottest) {
        // Tapping the tab already shown does nothing.
        if (isHotMode == hottest) return;
        isHotMode = hottest;
        commentHeaderBean.setHot(hottest);
        // Fetches the first page when the view model reports the tab as initial; in both cases the
        // view is rebuilt at once from the lists already held.
        if (hottest ? commentViewModel.isHotInitial() : commentViewModel.isNormalInitial()) {
            loadComments(true);
        }
        refreshComments(false);
    }

    /** Rebuilds totalItems; failed marks a failed comment load. */
    protected void refreshComments(boolean failed) {
    }

    private void sendComment(String content) {
        // Sending needs a session; without one the login screen opens and the text stays in the
        // input.
        if (!UserSessionUtil.INSTANCE.isSessionValid()) {
            JumpRouter.Companion.openLogin(this);
            return;
        }
        // Null or whitespace-only text is refused before any request is made.
        if (content == null || content.trim().isEmpty()) {
            ToastUtils.showShort(R.string.comment_cant_be_null);
            return;
        }
        // A reply needs both reply mode in the input and a stored comment; if either is missing,
        // the text is posted on the content itself.
        final boolean reply = commentInputView.isReply() && replyComment != null;
        // Example: a reply to comment 42 posts to id "42" with type "comment"; a plain comment
        // posts to targetId with targetType.
        String id = reply ? String.valueOf(replyComment.getId()) : targetId;
        showProgress(R.string.sending);
        commentViewModel.createComment(id, reply ? "comment" : targetType, content, new ApiCallback<CommentBean>() {
            @Override
            public void onSuccess(CommentBean comment) {
                dismissProgress();
                commentInputView.setText("");
                commentInputView.setHint(StringUtils.getString(R.string.say_something));
                // Turning off reply mode is enough, because sendComment checks isReply as well as
                // replyComment.
                commentInputView.setReply(false);
                commentInputView.hideKeyboard();
                // Replies are not inserted locally; only a top-level comment goes to the head of
                // latestComments.
                if (!reply) {
                    latestComments.add(0, comment);
                    onDataUpdated();
                    switchCommentTab(false); // the comment just sent shows in the latest list
                    // Needed when the latest tab was already shown, because switchCommentTab then
                    // returns without redrawing.
                    refreshComments(false);
                }
            }

            @Override
            public void onFailure(ApiException e) {
                dismissProgress();
            }
        });
    }

    private void deleteComment(CommentBean comment) {
        new AlertViewDialog(this, StringUtils.getString(R.string.tips), StringUtils.getString(R.string.comment_delete_tips),
                StringUtils.getString(R.string.cancel), StringUtils.getString(R.string.confirm), false, false)
                .setListener(new AlertViewDialog.AlertViewListener() {
                    @Override
                    public void onConfirm() {
                        showProgress(R.string.deleting);
                        commentViewModel.deleteComment(comment.getId(), new ApiCallback<BlankBean>() {
                            @Override
                            public void onSuccess(BlankBean result) {
                                dismissProgress();
                                // Removed from both lists, since the same comment can be held in
                                // the hot list and the latest list.
                                hotComments.remove(comment);
                                latestComments.remove(comment);
                                onCommentsChanged();
                                refreshComments(false);
                            }

                            @Override
                            public void onFailure(ApiException e) {
                                dismissProgress();
                            }
                        });
                    }
                }).show();
    }

    // Comment rows: a tap on the row opens its actions, a tap on the heart toggles the favourite.

    @Override
    public void onDeleteAction(CommentBean comment) {
        // The keyboard is hidden first, even when the comment is null or the screen is finishing.
        commentInputView.hideKeyboard();
        if (comment == null || isFinishing()) return;
        final ArrayList<String> items = new ArrayList<>();
        items.add(StringUtils.getString(R.string.comment));
        items.add(StringUtils.getString(R.string.copy));
        // The conversation entry appears only for a comment that has a thread id.
        if (!TextUtils.isEmpty(comment.getThreadId())) items.add(StringUtils.getString(R.string.conversation_list));
        boolean own = comment.getUser() != null && Boolean.TRUE.equals(comment.getUser().isSelf());
        // Delete is offered for the user's own comments, or for every comment when
        // isConversationMode returns true.
        if (own || isConversationMode()) items.add(StringUtils.getString(R.string.delete));
        new ActionSheetDialog(this, items.toArray(new String[0]), -1).setListener(new ActionSheetDialog.ActionSheetListener() {
            @Override
            public void onItemSelected(@NonNull String title, int index) {
                // The chosen item is matched by its title text, so these branches must use the
                // same strings that built items.
                if (title.equals(StringUtils.getString(R.string.comment))) {
                    // The session is checked when the item is chosen; without one the login screen
                    // opens and the input stays unchanged.
                    if (!UserSessionUtil.INSTANCE.isSessionValid()) {
                        JumpRouter.Companion.openLogin(DetailBaseActivity.this);
                        return;
                    }
                    replyComment = comment;
                    String nickname = comment.getUser() == null ? "" : comment.getUser().getNickname();
                    // A missing user or nickname leaves a hint made of the reply text alone.
                    commentInputView.setHint(StringUtils.getString(R.string.reply) + (nickname == null ? "" : nickname));
                    commentInputView.setReply(true);
                    commentInputView.showKeyboard();
                } else if (title.equals(StringUtils.getString(R.string.copy))) {
                    // A null content copies an empty string.
                    ClipboardUtils.copyText(comment.getContent() == null ? "" : comment.getContent());
                    ToastUtils.showShort(R.string.copy_success);
                } else if (title.equals(StringUtils.getString(R.string.conversation_list))) {
                    // Reuses onItemAction, which opens the comment's thread.
                    onItemAction(comment);
                } else if (title.equals(StringUtils.getString(R.string.delete))) {
                    deleteComment(comment);
                }
            }
        }).show();
    }

    @Override
    public void onReplyAction(CommentBean comment) {
        commentInputView.hideKeyboard();
        if (!UserSessionUtil.INSTANCE.isSessionValid()) {
            JumpRouter.Companion.openLogin(this);
            return;
        }
        if (comment == null) return;
        // Created on the first favourite tap and reused after that.
        if (commentFavouriteViewModel == null) {
            commentFavouriteViewModel = new ViewModelProvider(this, viewModelFactory).get(FavouriteViewModel.class);
        }
        // The row already shows the new state; a failed request turns it back.
        commentFavouriteViewModel.toggleFavourite(String.valueOf(comment.getId()), "comment", new ApiCallback<FavouriteBean>() {
            @Override
            public void onSuccess(FavouriteBean result) {
            }

            @Override
            public void onFailure(ApiException e) {
                // Flips the flag back by negating its current value, with null counting as not a
                // favourite, and then redraws the whole list.
                comment.favouriteStateChanged(!Boolean.TRUE.equals(comment.isFavourite()));
                multiAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemAction(CommentBean comment) {
        commentInputView.hideKeyboard();
        if (comment == null) return;
        JumpRouter.Companion.openCommentDetailOrNull(this, comment.getThreadId(), true, isConversationMode());
    }

    @Override
    public void onTextAction(String route) {
        if (route != null) JumpRouter.Companion.routeJudouUrl(this, route);
    }

    @Override
    public void onUserAction(Long userId) {
        commentInputView.hideKeyboard();
        if (userId != null) JumpRouter.Companion.openUserDetail(this, String.valueOf(userId));
    }

    @Override
    public void onBadgeAction() {
        commentInputView.hideKeyboard();
        // Only users without a bound phone go to the member page; for everyone else the tap just
        // hides the keyboard.
        if (!UserSessionUtil.INSTANCE.isBindPhone()) JumpRouter.Companion.openMember(this, "badge_button");
    }

    // Ads

    @Override
    public void onClose() {
        // Closing an ad sends users without a bound phone to the member page with "ad_button"; for
        // everyone else it does nothing.
        if (!UserSessionUtil.INSTANCE.isBindPhone()) JumpRouter.Companion.openMember(this, "ad_button");
    }

    @Override
    public void onAdClose() {
        // Both close callbacks share the same handling.
        onClose();
    }

    @Override
    public void onAdClick() {
    }

    @Override
    public void onAdClick(ADBean adBean) {
        if (adBean != null) JumpRouter.Companion.routeJudouUrl(this, adBean.getSchemeUrl());
    }

    /** The empty page's retry. */
    @Override
    public void reload() {
        showProgress(R.string.loading);
        loadADs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Events without a HashMap payload are ignored whatever their type; the cast below assumes
        // string keys and values, which this check does not verify.
        if (!(event.getData() instanceof HashMap)) return;
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) event.getData();
        // Each handle message goes to its own hook; the base hooks are empty, so a subclass
        // overrides only the ones for its own content.
        switch (event.getType()) {
            case SENTENCE_HANDLE_MSG: onSentenceHandled(map); break;
            case POEM_HANDLE_MSG: onPoemHandled(map); break;
            case POST_HANDLE_MSG: onPostHandled(map); break;
            case SUBJECT_HANDLE_MSG: onSubjectHandled(map); break;
            case BUZZWORD_HANDLE_MSG: onBuzzwordHandled(map); break;
            case STATUS_HANDLE_MSG: onStatusHandled(map); break;
            default: break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This page's ads are resumed each time the page comes to the front.
        GDTManager.Companion.getInstance().resumeAds(adPlacementId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads are released by this page's own placement id, the same one they were created under.
        GDTManager.Companion.getInstance().releaseAds(adPlacementId);
    }

    // Hooks for the subclasses.

    protected void onSentenceHandled(HashMap<String, String> map) {
    }

    protected void onPoemHandled(HashMap<String, String> map) {
    }

    protected void onPostHandled(HashMap<String, String> map) {
    }

    protected void onSubjectHandled(HashMap<String, String> map) {
    }

    protected void onBuzzwordHandled(HashMap<String, String> map) {
    }

    protected void onStatusHandled(HashMap<String, String> map) {
    }

    /** Favourite (0), comment (1), collect (2) or share (3) on the handle bar. */
    protected void onHandleClick(int position) {
        // The base only hides the keyboard; the subclass decides what each position does.
        commentInputView.hideKeyboard();
    }

    protected void onHistoryClick() {
        commentInputView.hideKeyboard();
    }

    protected void onMoreClick() {
        commentInputView.hideKeyboard();
    }

    /** The random button: back to the top; subclasses then load another item. */
    protected void scrollToTop() {
        recyclerView.scrollToPosition(0);
        // Reset here because scrollY is only a running sum of reported deltas, so a jump to the
        // top is counted here instead.
        scrollY = 0;
    }

    /** A comment was removed. */
    protected void onCommentsChanged() {
    }

    /** A comment was added. */
    protected void onDataUpdated() {
    }

    /** Comment count that decides whether some kinds of ads are shown. */
    protected int getAdCount() {
        // The base returns 0; subclasses return their own count.
        return 0;
    }

    protected boolean hasAds() {
        // True by default, so loadADs fetches the detail ad unless a subclass opts out.
        return true;
    }

    protected boolean hasData() {
        // False by default, so shouldShowHandleGuide stays false until a subclass reports data.
        return false;
    }

    protected boolean shouldShowHandleGuide() {
        return hasData();
    }

    /** The viewer owns the content, so every comment on it may be deleted. */
    protected boolean isConversationMode() {
        // False in the base, so only the user's own comments offer delete.
        return false;
    }

    /**
     * Receives the pull header's position from the refresh layout.
     */
    protected void onPullOffset(int offset) {
    }

    /**
     * Receives each raw dy after scrollY has been updated.
     */
    protected void onScrolledBy(int dy) {
    }

    /**
     * Called after the random button starts sliding, with the new toolbarVisible value.
     */
    protected void onToolbarVisibilityChanged(boolean visible) {
    }
}
