/*
 * Callbacks for the member centre rows; MemberRightsBinder reports the tapped right's position
 * through showRightsPopup, and the implementer handles the rest.
 */
package tech.quamerel.judourili.ui.member

import tech.quamerel.judourili.model.ProductBean

/**
 * Taps on the member centre rows: the header (user info and plans), the rights grid and the
 * agreement footer.
 */
interface MemberAgreementListener {
    fun onAgreementClicked()
    fun onPlanSelected(product: ProductBean?)
    fun onLinkClick(url: String)
    fun onEmailClick(email: String)
    fun showRightsPopup(index: Int)
}
