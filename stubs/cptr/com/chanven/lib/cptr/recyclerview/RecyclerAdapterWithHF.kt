// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): a RecyclerView
// adapter that shows the wrapped adapter's items unchanged (same positions, view types and change events)
// followed by footer rows (the load-more footer PtrFrameLayout adds).
package com.chanven.lib.cptr.recyclerview

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the wrapped adapter's rows at their own positions and then the footer rows, moving each
 * footer view into a full-width frame when it is bound. This stub takes footers only. The
 * library's adapter also takes header views placed ahead of the wrapped rows, which would shift
 * every wrapped position and every forwarded change event by the header count.
 */
@Suppress("UNCHECKED_CAST")
class RecyclerAdapterWithHF(adapter: RecyclerView.Adapter<*>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inner = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val footers = ArrayList<View>()

    private class FooterHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    init {
        inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) =
                notifyItemRangeChanged(start, count, payload)
            override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start, count)
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start, count)
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) =
                if (count == 1) notifyItemMoved(from, to) else notifyDataSetChanged()
        })
    }

    fun addFooter(view: View) {
        footers.add(view)
        notifyItemInserted(itemCount - 1)
    }

    override fun getItemCount(): Int = inner.itemCount + footers.size

    override fun getItemViewType(position: Int): Int {
        val innerCount = inner.itemCount
        return if (position < innerCount) inner.getItemViewType(position) else FOOTER_TYPE - (position - innerCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType <= FOOTER_TYPE && viewType > FOOTER_TYPE - 1000) {
            val container = FrameLayout(parent.context)
            container.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return FooterHolder(container)
        }
        return inner.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterHolder) {
            val view = footers[position - inner.itemCount]
            if (view.parent === holder.container) return
            holder.container.removeAllViews()
            (view.parent as? ViewGroup)?.removeView(view)
            holder.container.addView(view)
        } else {
            inner.onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is FooterHolder) onBindViewHolder(holder, position) else inner.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder !is FooterHolder) inner.onViewRecycled(holder)
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean =
        if (holder is FooterHolder) false else inner.onFailedToRecycleView(holder)

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder !is FooterHolder) inner.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder !is FooterHolder) inner.onViewDetachedFromWindow(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = inner.onAttachedToRecyclerView(recyclerView)

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = inner.onDetachedFromRecyclerView(recyclerView)

    private companion object {
        const val FOOTER_TYPE = Int.MIN_VALUE / 2
    }
}
