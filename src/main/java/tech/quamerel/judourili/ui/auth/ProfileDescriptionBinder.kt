/*
 * Binds a SettingBean to an editable description row in a MultiType list, writes every edit
 * straight back into the bound bean, and shows the current length over 80. Each ViewHolder
 * registers one TextWatcher when it is created. bind swaps the bean that watcher writes to, so
 * edits always land in the item currently shown.
 */
package tech.quamerel.judourili.ui.auth

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean

class ProfileDescriptionBinder : me.drakeet.multitype.ItemViewBinder<SettingBean, ProfileDescriptionBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: SettingBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_profile_description, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val descriptionInput: EditText = itemView.findViewById(R.id.et_profile_description_input)
        private val lengthText: TextView = itemView.findViewById(R.id.tv_profile_description_length)
        /**
         * Null until the first bind; edits made before then only update the counter.
         */
        private var setting: SettingBean? = null
        init {
            descriptionInput.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }
                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }
                override fun afterTextChanged(p0: Editable?) {
                    onDescriptionChanged()
                }
            })
        }

        private fun onDescriptionChanged() {
            // A null text counts as an empty description of length 0.
            val description = if (descriptionInput.text != null) descriptionInput.text.toString() else ""
            this.setting?.description = description
            // For example, a 12-character description shows "12/80".
            lengthText.text = String.format("%d/80", description.length)
        }

        fun bind(setting: SettingBean) {
            // Assigned before setText because setText fires the watcher. In the other order, a
            // recycled holder would write the new item's text into the bean it showed before.
            this.setting = setting
            this.descriptionInput.setText(setting.description ?: "")
            onDescriptionChanged()
        }
    }
}
