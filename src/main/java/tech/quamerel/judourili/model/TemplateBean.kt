/*
 * A template's category comes from its type and a process-wide set of unlocked identifiers. After
 * recordUnlock, beans already built keep their old category until refreshCategory runs; beans
 * built later see the unlock at once.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import tech.quamerel.judourili.R

/**
 * One share card template in the template picker. category is "free", "unlock" (freed by
 * watching an ad) or "member".
 */
@Keep
class TemplateBean(val templateType: Int) {

    val identifier: String = "share_template_$templateType"

    /**
     * The template's picture serves both as the picker icon and as the preview.
     */
    val iconRes: Int? = TEMPLATE_IMAGES.getOrNull(templateType)

    /**
     * For a type outside 0 to 8, getOrNull gives null, so both pictures are null; type 0 is the
     * first image.
     */
    val previewRes: Int? = iconRes

    /**
     * Computed once here, and again only by refreshCategory.
     */
    var category: String = categoryOf(templateType, identifier)

    var selected: Boolean = false

    fun refreshCategory() {
        category = categoryOf(templateType, identifier)
    }

    companion object {
        private val TEMPLATE_IMAGES = intArrayOf(
            R.drawable.img_share_template_one, R.drawable.img_share_template_two,
            R.drawable.img_share_template_three, R.drawable.img_share_template_four,
            R.drawable.img_share_template_five, R.drawable.img_share_template_six,
            R.drawable.img_share_template_seven, R.drawable.img_share_template_eight,
            R.drawable.img_share_template_nine
        )

        /**
         * Templates unlocked in this process; they count as free until the app restarts.
         */
        private val unlockedIdentifiers = HashSet<String>()

        fun recordUnlock(identifier: String) {
            unlockedIdentifiers.add(identifier)
        }

        /**
         * An unlock is checked first, so it wins over the member and unlock rules: a recorded
         * SHARE_TEMPLATE_THREE template counts as free.
         */
        private fun categoryOf(templateType: Int, identifier: String): String = when {
            identifier in unlockedIdentifiers -> "free"
            templateType == ShareConfigureBean.SHARE_TEMPLATE_THREE
                    || templateType == ShareConfigureBean.SHARE_TEMPLATE_NINE -> "member"
            templateType == ShareConfigureBean.SHARE_TEMPLATE_TWO
                    || templateType == ShareConfigureBean.SHARE_TEMPLATE_FIVE -> "unlock"
            else -> "free"
        }
    }
}
