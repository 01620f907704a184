/*
 * Lets the user switch push messages on or off through the Umeng PushAgent, and opens the system
 * notification settings when the authority row is tapped. The switch starts from the stored
 * isPushClosed flag, inverted. Toggling it calls enable or disable on the agent. The stored flag
 * changes only in the matching success callback, and a failure instead shows a toast and leaves
 * the flag as it was.
 */
package tech.quamerel.judourili.ui.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ToastUtils
import com.kyleduo.switchbutton.SwitchButton
import com.umeng.message.IUmengCallback
import com.umeng.message.PushAgent
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil

class PushManageActivity : BaseActivity() {
  private var pushSwitch: SwitchButton? = null

  private fun openAuthoritySettings() {
    JumpRouter.openNotificationSettings(this)
  }

  /**
   * The agent is obtained from the application context rather than from this activity.
   */
  private fun setPushEnabled(enabled: Boolean) {
    val pushAgent = PushAgent.getInstance(BaseApplication.context)

    if (enabled) {
      pushAgent.enable(EnableCallback())
    } else {
      pushAgent.disable(DisableCallback())
    }
  }

  override fun onPreInit(savedInstanceState: Bundle?) {
    super.onPreInit(savedInstanceState)

    setContentView(R.layout.activity_push_manage)

    val abBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
    val clAuthority = findViewById<ConstraintLayout>(R.id.cl_push_manage_authority)
    pushSwitch = findViewById(R.id.sb_push_manage_switch)

    // This is set before the listener is attached below, so restoring the saved state does not
    // call setPushEnabled.
    pushSwitch!!.isChecked = !SPUtil.getInstance().isPushClosed

    abBack.setOnClickListener {
      finish()
    }

    clAuthority.setOnClickListener {
      openAuthoritySettings()
    }

    pushSwitch!!.setOnCheckedChangeListener { _, isChecked ->
      setPushEnabled(isChecked)
    }
  }

  /**
   * The flag is written only after the agent confirms success, so the next time the screen opens
   * the switch reflects the last confirmed state.
   */
  class EnableCallback : IUmengCallback {
    override fun onSuccess() {
      SPUtil.getInstance().isPushClosed = false
    }

    override fun onFailure(s: String?, s1: String?) {
      ToastUtils.showShort(R.string.push_open_failed)
    }
  }

  class DisableCallback : IUmengCallback {
    override fun onSuccess() {
      SPUtil.getInstance().isPushClosed = true
    }

    override fun onFailure(s: String?, s1: String?) {
      ToastUtils.showShort(R.string.push_close_failed)
    }
  }

  companion object {
    /**
     * Takes no extras, because the screen reads all of its state from SPUtil.
     */
    fun startActivity(activity: Activity) {
      activity.startActivity(Intent(activity, PushManageActivity::class.java))
    }
  }
}
