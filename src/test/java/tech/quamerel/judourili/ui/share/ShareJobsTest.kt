package tech.quamerel.judourili.ui.share

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.dialog.UrlShareDialog
import tech.quamerel.judourili.ui.post.PostDetailActivity
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.ui.share.template.ShareTemplateFourView
import tech.quamerel.judourili.ui.share.tool.ShareToolTemplateItemView
import tech.quamerel.judourili.util.FontUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil

/** Share cards (compose, preview, send, save to the gallery) and web-page links; no share app is installed. */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Whether a toast with [text] was shown (the app's toasts carry their own view). */
    private fun toasted(text: String) = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .any { it.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    private fun text(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { text(root.getChildAt(it), text) }
        else -> null
    }

    /** Every view under [root] that [match]es, in layout order. */
    private fun views(root: View, match: (View) -> Boolean): List<View> =
        (if (match(root)) listOf(root) else emptyList()) +
            (if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), match) } else emptyList())

    @Test
    fun aSentenceCardIsComposedPreviewedSavedAndSent() {
        TestBackend.server
        val sentence = RequestUtil.getInstance().tagApi.todaySentence().blockingFirst()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.shareSentence(host, sentence)
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val root = share.window.decorView
        TestBackend.waitFor { text(root, sentence.content!!) != null }
        // The card's text is drawn in a colour that shows (not fully transparent).
        assertTrue(text(root, sentence.content!!)!!.currentTextColor ushr 24 != 0)
        // Another template from the template tool: the card is redrawn in it, with the same text.
        tap(views(root) { it is ShareToolTemplateItemView }[1])
        assertTrue(share.findViewById<ViewGroup>(R.id.cl_share_template_container).getChildAt(0) is ShareTemplateFourView)
        assertTrue(text(root, sentence.content!!) != null)

        // Preview: the card is drawn into the preview, and once the panel is up it is saved to the gallery.
        tap(share.findViewById(R.id.view_action_bar_done))
        TestBackend.waitFor { share.findViewById<ImageView>(R.id.iv_share_preview_image)?.drawable != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestBackend.waitFor { toasted(share.getString(R.string.save_image_success)) }
        share.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).use { assertTrue(it!!.count > 0) }

        // Sending: WeChat is not installed; QQ reports failure.
        tap(share.findViewById(R.id.view_share_preview_wechat_session))
        assertTrue(toasted(share.getString(R.string.wechat_not_install)))
        tap(share.findViewById(R.id.view_action_bar_done))
        tap(share.findViewById(R.id.view_share_preview_qq_friends))
        assertTrue(toasted(share.getString(R.string.share_failed)))
    }

    @Test
    fun anArticleLinkGoesToTheChosenApp() {
        TestBackend.server
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openPostDetail(host, "1")
        val post = Robolectric.buildActivity(PostDetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        TestBackend.waitFor { text(post.window.decorView, "慢读一首诗") != null }
        tap(post.findViewById(R.id.view_handle_share))
        val dialog = ShadowDialog.getLatestDialog() as UrlShareDialog
        tap(dialog.findViewById(R.id.view_share_dialog_wechat_timeline))
        assertTrue(toasted(post.getString(R.string.wechat_not_install)))
        assertTrue(!dialog.isShowing)
        tap(post.findViewById(R.id.view_handle_share))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.view_share_dialog_qq_zone))
        assertTrue(toasted(post.getString(R.string.share_failed)))
    }

    private fun openFontStore(): FontStoreActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JumpRouter.openFontStore(host)
        return Robolectric.buildActivity(FontStoreActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            .also { store -> TestBackend.waitFor { fontRows(store).size == 4 } }
    }

    /** The rows of the store's "all" tab, in the server's order: free, member, paid, unlock. */
    private fun fontRows(store: FontStoreActivity) = views(store.supportFragmentManager.fragments
        .filterIsInstance<FontFragment>().first { it.type == "" }.requireView()) { it.id == R.id.cl_font_store_item_container }

    @Test
    fun theFontStoreDownloadsAndAppliesAFreeFontAndKeepsMemberFontsForMembers() {
        TestBackend.server
        val api = RequestUtil.getInstance().accountApi
        api.sendVerificationCode("86", "13900000401", "login").blockingFirst()
        UserSessionUtil.saveUser(api.loginWithSms("13900000401", TestBackend.server.lastVerificationCode("13900000401")).blockingFirst())
        val store = openFontStore()
        // A member font, for someone who is not a member, leads to the membership page.
        tap(fontRows(store)[1])
        assertEquals(MemberActivity::class.java.name, shadowOf(store).nextStartedActivity.component?.className)

        // The free font comes from the server as a zip, unpacked into the app's files.
        tap(fontRows(store)[0])
        TestBackend.waitFor { FontUtil.fileExists("qingya.ttf") }
        assertNotSame(Typeface.DEFAULT, FontUtil.loadTypeface("qingya.ttf"))
        // In the store, a downloaded font is one tap from use: it becomes the font in use and the store closes.
        // (A new store: under the JVM, Retrofit answers the download on OkHttp's thread, not the main one.)
        val again = openFontStore()
        tap(fontRows(again)[0])
        assertEquals(1L, SPUtil.getInstance().lastUsedFontId)
        TestBackend.waitFor { again.isFinishing }
    }
}
