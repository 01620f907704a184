// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): the open
// PtrFrameLayout subclass apps extend; the subclass supplies its own header through headerView.
package com.chanven.lib.cptr

import android.content.Context
import android.util.AttributeSet

open class PtrClassicFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    PtrFrameLayout(context, attrs, defStyle)
