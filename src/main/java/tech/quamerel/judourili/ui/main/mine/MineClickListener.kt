/*
 * Callbacks that the mine screen's binders fire for VIP, header, count-area and list-item taps.
 */
package tech.quamerel.judourili.ui.main.mine

import tech.quamerel.judourili.model.MineBean

interface MineClickListener {

    fun onVipClick()

    fun onEditProfileClick()

    fun onHeaderClick()

    fun onWorksClick()

    fun onFollowingsClick()

    fun onFavouritesClick()

    fun onItemClick(bean: MineBean)
}
