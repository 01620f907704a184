package tech.quamerel.judourili.ui.push

import org.android.agoo.mezu.MeizuPushReceiver

/**
 * 魅族手机推送接收器
 */
class JudouMeizuPushReceiver : MeizuPushReceiver()
