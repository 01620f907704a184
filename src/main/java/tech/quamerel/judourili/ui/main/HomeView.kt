/*
 * Contract for the home screen: paged views by position, live and cached ad lists, loading, ad
 * refresh and home data.
 */
package tech.quamerel.judourili.ui.main

import android.view.View
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.HomeBean

interface HomeView {

    fun getPageView(position: Int): View

    fun reloadData()

    fun getAdList(): List<ADBean>

    fun getCachedAdList(): List<ADBean>

    fun showLoading()

    fun refreshAd()

    fun setHomeData(homeBean: HomeBean?)

}
