/*
 * Supplies the fixed header view for the recommend list; HeaderBean carries nothing to show, so
 * binding leaves the inflated layout as it is.
 */
package tech.quamerel.judourili.ui.recommend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HeaderBean

class RecommendHeaderBinder : ItemViewBinder<HeaderBean, RecommendHeaderBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_recommend_header, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: HeaderBean) {
    }

    /**
     * Holds no view references, since nothing in the header changes after inflation.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
