/*
 * Shows one membership plan card. It inflates its own layout, and setting productBean writes the
 * product's promotion, prices, name and description into the child views. setItemSelected switches
 * between a selected and a normal color scheme. Taps on the inner container are forwarded to the
 * PlanClickListener, which decides which card is selected. productBean must be set to a non-null
 * value, because its setter dereferences it with !!.
 */
package tech.quamerel.judourili.ui.member

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ProductBean

class MemberPlanItemView(context: Context) : ConstraintLayout(context, null, 0) {

    private var container: ConstraintLayout
    private var promotionView: TextView
    private var nameView: TextView
    private var descView: TextView
    private var priceSignView: TextView
    private var priceAmountView: TextView
    private var originPriceView: TextView

    private var clickListener: PlanClickListener? = null

    var productBean: ProductBean? = null
        set(value) {
            field = value
            if (value!!.promotion.isNullOrEmpty()) {
                promotionView.visibility = View.GONE
            } else {
                promotionView.visibility = View.VISIBLE
                promotionView.text = value.promotion
            }

            // A null discount price shows "--" where the amount would be.
            if (value.discountPrice == null) {
                priceAmountView.text = "--"
            } else {
                priceAmountView.text = value.discountPrice
            }

            // The struck-through cost price is hidden when it is missing, is the exact text "0.0",
            // or is the same text as the discount price. For example, cost "30" with discount "25"
            // shows "¥30", while "30" and "30" hide it.
            if (value.costPrice.isNullOrEmpty() || value.costPrice == "0.0" || value.discountPrice == value.costPrice) {
                originPriceView.visibility = View.GONE
            } else {
                originPriceView.visibility = View.VISIBLE
                originPriceView.text = String.format("¥%s", value.costPrice)
            }

            nameView.text = value.name ?: ""
            descView.text = value.description ?: ""
        }

    /**
     * Starts false, so calling setItemSelected(false) on a new card changes nothing and the card
     * keeps the look set by the inflated layout.
     */
    private var itemSelected: Boolean = false

    fun setClickListener(listener: PlanClickListener) {
        clickListener = listener
    }

    fun setItemSelected(itemSelected: Boolean) {
        // Setting the same state again returns early, so backgrounds and colors are only rewritten
        // on an actual change.
        if (itemSelected == this.itemSelected) {
            return
        }
        this.itemSelected = itemSelected
        if (itemSelected) {
            container.setBackgroundResource(R.drawable.shape_member_plan_item_selected)
            descView.setTextColor(Color.parseColor("#AB7B59"))
            priceSignView.setTextColor(Color.parseColor("#AB7B59"))
            priceAmountView.setTextColor(Color.parseColor("#AB7B59"))
            originPriceView.setTextColor(Color.parseColor("#AB7B59"))
        } else {
            container.setBackgroundResource(R.drawable.bg_member_plan_item)
            descView.setTextColor(Color.parseColor("#999999"))
            priceSignView.setTextColor(Color.parseColor("#333333"))
            priceAmountView.setTextColor(Color.parseColor("#333333"))
            originPriceView.setTextColor(Color.parseColor("#999999"))
        }
    }

    init {
        inflate(context, R.layout.layout_member_plan_item, this)
        clipChildren = false
        clipToPadding = false
        container = findViewById(R.id.cl_member_plan_item_container)
        promotionView = findViewById(R.id.tv_member_plan_item_promotion)
        nameView = findViewById(R.id.tv_member_plan_item_name)
        descView = findViewById(R.id.tv_member_plan_item_desc)
        priceSignView = findViewById(R.id.tv_member_plan_item_price_sign)
        priceAmountView = findViewById(R.id.tv_member_plan_item_price_amount)
        originPriceView = findViewById(R.id.tv_member_plan_item_origin_price)

        val paint = originPriceView.paint
        // The original price is always drawn struck through, whatever text it later receives.
        paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

        // Only the inner container takes clicks. The card passes itself so the listener can read
        // its productBean and change its selection.
        container.onClick {
            clickListener?.onPlanClicked(this@MemberPlanItemView)
        }
    }

    /**
     * MemberHeaderBinder.ViewHolder implements this and keeps one selected card per header.
     */
    interface PlanClickListener {
        fun onPlanClicked(itemView: MemberPlanItemView)
    }
}
