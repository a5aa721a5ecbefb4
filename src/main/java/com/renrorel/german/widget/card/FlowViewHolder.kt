/*
 * Shows a LabelConfig's labels as tappable LabelTextViews inside the flow container and moves them
 * between two shared lists on MoreTopicDialog, selectedLabels and recommendLabels. bindData
 * rebuilds the children from buildLabelViews on every bind. Each child carries its Label and a
 * selected flag as view tags under the two keys below. After a change, the child's click calls
 * flow.performClick(), and a refused selection calls warning.performClick(), so the adapter
 * listeners registered on those two views handle the outcome.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.LabelTextView
import com.renrorel.german.widget.dialog.MoreTopicDialog
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_flow_view_holder.*
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_flow_view_holder)
class FlowViewHolder(containerView: View) : MoreViewHolder<LabelConfig>(containerView) {

    private val context: Context

    /**
     * These are tag keys for View.setTag. Android rejects keys whose top byte is below 2; 3 shl 24
     * has top byte 3 and 1 shl 26 has top byte 4.
     */
    private val selectedTagKey: Int = 3 shl 24

    private val labelTagKey: Int = 1 shl 26

    init {
        this.context = containerView.context
    }

    override fun bindData(data: LabelConfig, payloads: List<Any>) {
        addOnClickListener(flow)
        addOnClickListener(warning)
        // Clears the children first, since a recycled holder would otherwise keep the previous
        // row's labels next to the new ones.
        flow.removeAllViews()
        val buildLabelViews = buildLabelViews(data, context)
        for (child in buildLabelViews) {

            flow.addView(child)
            child.setOnClickListener {

                // Drops the tap when isRapidClick reports true, before either list is touched.
                if (isRapidClick()) return@setOnClickListener

                // Both casts depend on the tags that buildLabelViews set on this same view.
                val check = it.getTag(getSelectedTagKey()) as Boolean
                val labelName = it.getTag(getLabelTagKey()) as Label
                ("check = " + check + "  labelname = " + labelName.name).logErrorDefaultTag()
                // Deselecting returns a pinned label to recommendLabels, the reverse of what
                // selection does below.
                if (check) {
                    MoreTopicDialog.selectedLabels.remove(labelName)
                    if (labelName.pinned) {
                        MoreTopicDialog.recommendLabels.add(labelName)
                    }

                } else {

                    with(MoreTopicDialog.selectedLabels) {

                        // A selected digest or check-in label allows one more selection
                        if (asSequence().map { it.type_name }.contains(LabelType.digest.name) || asSequence().map { it.type_name }.contains(LabelType.check_in_note.name)) {
                            // With a digest or check-in label already selected, the cap is 6: size
                            // 5 passes and grows to 6, and the next tap stops here.
                            if (size >= 6) {
                                warning.performClick()
                                return@setOnClickListener
                            }
                        }
                        else {
                            // Otherwise the cap is 5, so with five ordinary labels selected the
                            // sixth tap only fires the warning and changes nothing.
                            if (size >= 5) {
                                warning.performClick()
                                return@setOnClickListener
                            }
                        }
                        MoreTopicDialog.selectedLabels.add(labelName)
                        MoreTopicDialog.recommendLabels.remove(labelName)
                    }

                }
                // Reached only after a deselect or an accepted select, so the adapter sees only
                // real changes to the shared lists.
                flow.performClick()

            }
        }
    }

    /**
     * Labels of type whole, digest and check_in_note get no view, and every built view starts with
     * its selected tag equal to data.isCheckable.
     */
    private fun buildLabelViews(data: LabelConfig, context: Context): List<LabelTextView> {
        val list: ArrayList<LabelTextView> = ArrayList()
        for (i in 0 until data.labels.size) {
            if (data.labels[i].type_name != LabelType.whole.name
                && data.labels[i].type_name != LabelType.digest.name
                && data.labels[i].type_name != LabelType.check_in_note.name) {
                val view = LabelTextView(context, data.labels[i], data.isCheckable)
                view.setTag(selectedTagKey, data.isCheckable)
                view.setTag(labelTagKey, data.labels[i])
                list.add(view)
            }
        }
        return list
    }

    /**
     * Exposes the tag keys so the click code, and any other code holding a child view, reads the
     * same tags.
     */
    fun getLabelTagKey(): Int {
        return labelTagKey
    }

    fun getSelectedTagKey(): Int {
        return selectedTagKey
    }
}
