/*
 * Robolectric tests of the community user and author pages on a 400 × 1600 dp screen with native
 * graphics. They use the shared screen helpers from the ui package. Each test signs in the seed
 * user and opens a page by id through JumpRouter. It then waits for known texts and, for follow
 * changes, asks the server through RequestUtil's APIs until the follow flag flips. Follow and
 * unfollow happen in pairs within a test, so the server's follow state ends where it began.
 */
package tech.quamerel.judourili.ui.user

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.frames
import tech.quamerel.judourili.ui.loginSeedUser
import tech.quamerel.judourili.ui.openScreen
import tech.quamerel.judourili.ui.press
import tech.quamerel.judourili.ui.shownTexts
import tech.quamerel.judourili.ui.startNext
import tech.quamerel.judourili.ui.tap
import tech.quamerel.judourili.ui.tapText
import tech.quamerel.judourili.ui.waitUntil
import tech.quamerel.judourili.util.JumpRouter

/** A user's page, their followers and followings, and following users and authors. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityUserJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * A getter, so RequestUtil.getInstance() is asked again on each use rather than captured when
     * the class is created.
     */
    private val api get() = RequestUtil.getInstance()

    @Test
    fun userPageShowsProfileAndWorksAndFollowsTheUser() {
        loginSeedUser()
        val page = openScreen { JumpRouter.openUserDetail(it, "1003") }
        waitUntil { shownTexts(page).contains("楼下的桂花开了，整条街都是香的。") }
        assertTrue(shownTexts(page).containsAll(listOf("山月", "山中何事？松花酿酒。")))

        val tabs = page.findViewById<View>(R.id.view_user_detail_tab)
        // The tab strip is pressed at x = width / 2, its horizontal middle; the second user post
        // is then expected to appear.
        press(tabs, tabs.width / 2f)
        frames(page)
        waitUntil { shownTexts(page).contains("晚霞落在窗台上，像一封没拆开的信。") }

        val follow = page.findViewById<TextView>(R.id.tv_user_follow)
        tap(follow)
        // Success is judged from the server's record, read through getUser(1003, 1003), not only
        // from the button. The label is checked only after the server agrees.
        waitUntil { api.paymentApi.getUser(1003, 1003).blockingFirst().isFollowed == true }
        assertEquals("已关注", follow.text.toString())
        tap(follow)
        waitUntil { api.paymentApi.getUser(1003, 1003).blockingFirst().isFollowed == false }
    }

    @Test
    fun followersAndFollowingsListTheUsersAndOpenThem() {
        loginSeedUser()
        val page = openScreen { JumpRouter.openUserDetail(it, "1001") }
        waitUntil { shownTexts(page).contains("青柠") }

        tap(page.findViewById(R.id.cl_user_followers))
        val followers = startNext(page)
        waitUntil { shownTexts(followers).containsAll(listOf("晚风", "山月")) }
        tapText(followers, "山月")
        // Tapping the follower "山月" starts an activity whose "uid" extra is "1003", the same user
        // whose page the first test opens.
        assertEquals("1003", shadowOf(followers).nextStartedActivity.getStringExtra("uid"))

        tap(page.findViewById(R.id.cl_user_followings))
        val followings = startNext(page)
        waitUntil { shownTexts(followings).contains("晚风吹过，万物可爱。") }
    }

    @Test
    fun authorFollowButtonUnfollowsAndFollowsAgain() {
        loginSeedUser()
        val page = openScreen { JumpRouter.openAuthorDetail(it, "3") }
        val follow = page.findViewById<TextView>(R.id.tv_author_follow)
        // For the seed user, author 3 starts out followed, so the first tap below unfollows and
        // the second follows again.
        waitUntil { follow.text.toString() == "已关注" }

        tap(follow)
        waitUntil { api.weixinSnsApi.getAuthorDetail(3, 3).blockingFirst().isFollowed == false }
        assertEquals("+ 关注", follow.text.toString())
        tap(follow)
        waitUntil { api.weixinSnsApi.getAuthorDetail(3, 3).blockingFirst().isFollowed == true }
    }
}
