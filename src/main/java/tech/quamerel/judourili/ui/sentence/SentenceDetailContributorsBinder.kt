/*
 * Binds a ContributorsBean into a list row that has five fixed contributor slots.
 * onCreateViewHolder inflates the row layout and passes the optional listener into the ViewHolder.
 * onBindViewHolder hands each item to bindContributors, which fills the slots in order and hides
 * the ones it doesn't need. A tap anywhere on the enclosing layout is reported as onClickMore. The
 * holder remembers the last ids string it drew, so a row that is recycled or rebound with the same
 * ids keeps its current views.
 */
package tech.quamerel.judourili.ui.sentence

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ContributorsBean

/**
 * The listener is held by the binder and given to every ViewHolder it creates, so all rows report
 * clicks to the same callback, or to none when it is null.
 */
class SentenceDetailContributorsBinder(private val callback: SentenceItemListener?)
    : ItemViewBinder<ContributorsBean, SentenceDetailContributorsBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: ContributorsBean) {
        holder.bindContributors(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false so the RecyclerView, not the inflater, adds the row to the parent.
        val view = inflater.inflate(R.layout.layout_sentence_detail_contributors, parent, false)
        return ViewHolder(view, callback)
    }

    /**
     * Looks up its five slot views once at creation, so each rebind only changes their visibility
     * and content.
     */
    class ViewHolder(itemView: View, private val callback: SentenceItemListener?) : RecyclerView.ViewHolder(itemView) {

        private var contributorsBean: ContributorsBean? = null

        /**
         * Holds the ids string of the last bean drawn in this holder; it starts null, so the first
         * bind always draws.
         */
        private var lastIds: String? = null

        private val contributorView1: SentenceDetailContributorView = itemView.findViewById(R.id.cl_sentence_detail_contributor_1)
        private val contributorView2: SentenceDetailContributorView = itemView.findViewById(R.id.cl_sentence_detail_contributor_2)
        private val contributorView3: SentenceDetailContributorView = itemView.findViewById(R.id.cl_sentence_detail_contributor_3)
        private val contributorView4: SentenceDetailContributorView = itemView.findViewById(R.id.cl_sentence_detail_contributor_4)
        private val contributorView5: SentenceDetailContributorView = itemView.findViewById(R.id.cl_sentence_detail_contributor_5)

        /**
         * Registered once per holder rather than per bind, so a recycled holder never stacks
         * listeners.
         */
        init {
            itemView.findViewById<ConstraintLayout>(R.id.cl_sentence_detail_contributor)
                .setOnClickListener {
                    // The safe call makes the tap do nothing when no listener was given.
                    callback?.onClickMore()
                }
        }

        fun bindContributors(contributorsBean: ContributorsBean) {
            this.contributorsBean = contributorsBean
            // Skip rebinding when the same contributors are already shown
            if (lastIds == contributorsBean.ids) return
            // Stored before the views change and compared only against ids, so a later bean with
            // equal ids but different contributor details is not redrawn.
            lastIds = contributorsBean.ids
            // Branches on the list size so that only the first N slots are shown; for example,
            // size 3 shows slots 1–3 with contributors[0], [1] and [2], and sets slots 4 and 5 to
            // GONE.
            when (contributorsBean.contributors?.size) {
                0 -> {
                    // GONE rather than INVISIBLE takes hidden slots out of the layout, so they
                    // leave no empty space.
                    contributorView1.visibility = View.GONE
                    contributorView2.visibility = View.GONE
                    contributorView3.visibility = View.GONE
                    contributorView4.visibility = View.GONE
                    contributorView5.visibility = View.GONE
                }
                1 -> {
                    contributorView1.visibility = View.VISIBLE
                    contributorView2.visibility = View.GONE
                    contributorView3.visibility = View.GONE
                    contributorView4.visibility = View.GONE
                    contributorView5.visibility = View.GONE
                    contributorView1.setContributor(contributorsBean.contributors[0])
                }
                2 -> {
                    contributorView1.visibility = View.VISIBLE
                    contributorView2.visibility = View.VISIBLE
                    contributorView3.visibility = View.GONE
                    contributorView4.visibility = View.GONE
                    contributorView5.visibility = View.GONE
                    contributorView1.setContributor(contributorsBean.contributors[0])
                    contributorView2.setContributor(contributorsBean.contributors[1])
                }
                3 -> {
                    contributorView1.visibility = View.VISIBLE
                    contributorView2.visibility = View.VISIBLE
                    contributorView3.visibility = View.VISIBLE
                    contributorView4.visibility = View.GONE
                    contributorView5.visibility = View.GONE
                    contributorView1.setContributor(contributorsBean.contributors[0])
                    contributorView2.setContributor(contributorsBean.contributors[1])
                    contributorView3.setContributor(contributorsBean.contributors[2])
                }
                4 -> {
                    contributorView1.visibility = View.VISIBLE
                    contributorView2.visibility = View.VISIBLE
                    contributorView3.visibility = View.VISIBLE
                    contributorView4.visibility = View.VISIBLE
                    contributorView5.visibility = View.GONE
                    contributorView1.setContributor(contributorsBean.contributors[0])
                    contributorView2.setContributor(contributorsBean.contributors[1])
                    contributorView3.setContributor(contributorsBean.contributors[2])
                    contributorView4.setContributor(contributorsBean.contributors[3])
                }
                else -> {
                    // Five or more contributors land here, and only the first five are shown; any
                    // beyond index 4 are not displayed.
                    contributorView1.visibility = View.VISIBLE
                    contributorView2.visibility = View.VISIBLE
                    contributorView3.visibility = View.VISIBLE
                    contributorView4.visibility = View.VISIBLE
                    contributorView5.visibility = View.VISIBLE
                    contributorView1.setContributor(contributorsBean.contributors[0])
                    contributorView2.setContributor(contributorsBean.contributors[1])
                    contributorView3.setContributor(contributorsBean.contributors[2])
                    contributorView4.setContributor(contributorsBean.contributors[3])
                    contributorView5.setContributor(contributorsBean.contributors[4])
                }
            }
        }
    }
}
