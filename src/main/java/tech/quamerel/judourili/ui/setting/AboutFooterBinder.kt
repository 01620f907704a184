package tech.quamerel.judourili.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.util.HomeDateUtil

class AboutFooterBinder : ItemViewBinder<SettingBean, AboutFooterBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_about_footer, parent, false)
        return ViewHolder(root)
    }

    /**
     * Nothing is bound per item, because the footer text does not depend on the SettingBean; it is
     * set once, when the holder is created.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {}

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val copyrightView: TextView = itemView.findViewById(R.id.tv_about_copyright)

        init {
            // The year is read when the holder is built, so a reused holder keeps the year it was
            // created with.
            val copyright = "© ${HomeDateUtil.getInstance().year} ${StringUtils.getString(R.string.app_name)}"
            copyrightView.text = StringUtils.format(copyright)
        }
    }
}
