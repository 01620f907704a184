package tech.quamerel.judourili.viewmodel

import androidx.lifecycle.ViewModel

/**
 * ViewModel 基类。
 *
 * 当前不承载额外状态，仅作为具体业务 ViewModel 的统一父类型。
 */
abstract class BaseViewModel : ViewModel() {

}
