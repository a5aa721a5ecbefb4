/*
 * Binds one LabelConfig to a row in the label settings list. It sets the title, role text, icons
 * and enabled state according to the kind of label, then switches the row between normal mode and
 * edit mode. bindData first branches on type_name (whole or digest), then on the add-top-label
 * row, and then on every other label. A second pass on editStatus shows or hides the drag, edit,
 * delete, space, right and permission views. A task posted 10 ms later shortens the role text when
 * the title is ellipsized, and row clicks go through openLabel to one of two activities.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.Space

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.renrorel.german.R
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.model.LabelConfig
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.editor.label.AddTopLabelActivity
import com.renrorel.german.ui.home.coterie.setting.LabelRoleActivity
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.RequestCodes
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_setting_label)
class LabelItemHolder(containerView: View) : MoreViewHolder<LabelConfig>(containerView) {
    /**
     * Cached from the item view. openLabel casts it to Activity, so the row must be inflated with
     * an Activity context or the cast throws.
     */
    private val context = containerView.context
    /**
     * Marked for MoreInject under the key "identifier". openLabel passes this value to whichever
     * activity it starts.
     */
    @MoreInject("identifier")
    private val identifier: String = ""

    override fun bindData(data: LabelConfig, payloads: List<Any>) {
        // The full role text is set at once and then checked again after a delay, because the
        // title's layout is only available once it has been measured.
        containerView.findViewById<AppCompatTextView>(R.id.title).also {
            it.text = data.label.name
            containerView.findViewById<AppCompatTextView>(R.id.permission).text = context.string(LabelPermissions.getRoleLabelRes(data.label.owner))
        }.postDelayed({
            // Reads how many characters were cut from the title's first line. A null layout counts
            // as 0, so the permission text stays full.
            val emptyCount = containerView.findViewById<AppCompatTextView>(R.id.title).layout?.getEllipsisCount(0) ?: 0

            if (emptyCount > 0) {
                // The permission text gets max(9, 12 - emptyCount) characters. For example, 2
                // hidden characters give 10, while 5 hidden characters give 7, which is raised to
                // 9.
                val length = if (12 - emptyCount < 9) 9 else 12 - emptyCount
                containerView.findViewById<AppCompatTextView>(R.id.permission).text = ellipsize(context.string(LabelPermissions.getRoleLabelRes(data.label.owner)), length)
                // Asks the title to measure again, now that the permission text is narrower.
                containerView.findViewById<AppCompatTextView>(R.id.title).requestLayout()
            } else {
                // This branch restores the full text, which a recycled holder may have shortened
                // during an earlier bind.
                containerView.findViewById<AppCompatTextView>(R.id.permission).text = context.string(LabelPermissions.getRoleLabelRes(data.label.owner))
                containerView.findViewById<AppCompatTextView>(R.id.title).requestLayout()
            }

        }, 10)

        // The type_name cases come first, so a whole or digest label never reaches the add-row
        // test.
        when {
            data.label.type_name == LabelType.whole.name -> {
                // Whole and digest rows are disabled, show no arrow and hide the role text.
                containerView.isEnabled = false
                containerView.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_all)
                )
                containerView.findViewById<AppCompatImageView>(R.id.right).setImageDrawable(null)
                containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(context.color(R.color.colorTitleTextLevel2))
                containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(false)
            }

            data.label.type_name == LabelType.digest.name -> {
                containerView.isEnabled = false
                containerView.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_jing)
                )
                containerView.findViewById<AppCompatImageView>(R.id.right).setImageDrawable(null)
                containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(context.color(R.color.colorTitleTextLevel2))
                containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(false)
            }

            // The add row is recognised by a name equal to the localized string together with
            // isAdd. openLabel uses the same test, so the two must stay in step.
            data.label.name == string(context, R.string.add_top_label) && data.isAdd -> {
                containerView.isEnabled = data.isEnabled && !data.editStatus
                val addTopLabelDrawable = getSvgDrawable(context, R.drawable.svg_add_top_label)
                // The tint is applied only when color is non-null; otherwise the drawable keeps
                // its own colors.
                data.color?.let {
                    DrawableCompat.setTint(addTopLabelDrawable, it)
                }
                containerView.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(
                        addTopLabelDrawable
                )
                containerView.findViewById<AppCompatImageView>(R.id.right).setImageDrawable(null)
                containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(data.textColor)
                containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(false)
            }

            else -> {
                // The row is clickable only if it is enabled and not in edit mode. The right arrow
                // appears only when isEnabled is true.
                containerView.isEnabled = data.isEnabled && !data.editStatus
                containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(context.color(R.color.colorTitleTextLevel2))
                containerView.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_normal)
                )
                containerView.findViewById<AppCompatImageView>(R.id.right).setImageDrawable(
                        if (data.isEnabled)
                            getSvgDrawable(context, R.drawable.svg_right_arrow2)
                        else
                            null
                )
                containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(true)
            }
        }
        // Edit mode hides the arrow and the role text whatever the when branch set. Edit and
        // delete buttons appear only for labels other than whole and digest.
        if (data.editStatus) {
            containerView.findViewById<AppCompatImageView>(R.id.drag).visibility = View.VISIBLE
            containerView.findViewById<Space>(R.id.space).visibility = View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.right).visibility = View.GONE
            containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(false)
            if (data.label.type_name == LabelType.whole.name || data.label.type_name == LabelType.digest.name) {
                containerView.findViewById<AppCompatImageView>(R.id.edit).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(R.id.delete).visibility = View.GONE
            } else {
                containerView.findViewById<AppCompatImageView>(R.id.edit).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.delete).visibility = View.VISIBLE
            }
        } else {
            containerView.findViewById<AppCompatImageView>(R.id.drag).visibility = View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.edit).visibility = View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.delete).visibility = View.GONE
            containerView.findViewById<Space>(R.id.space).visibility = View.VISIBLE
            containerView.findViewById<AppCompatImageView>(R.id.right).visibility = View.VISIBLE
            // Keeps the permission view's current visibility, as the when branch above decided it.
            containerView.findViewById<AppCompatTextView>(R.id.permission).setVisibleIf(
                    containerView.findViewById<AppCompatTextView>(R.id.permission).visibility == View.VISIBLE
            )
        }
        // Stores this holder on the drag handle, so code that receives that view can reach the
        // row.
        containerView.findViewById<AppCompatImageView>(R.id.drag).tag = this
        addOnTouchListener(containerView.findViewById(R.id.drag))
        addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.edit))
        addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.delete))
        // Replaced on every bind so that it captures the current data. Disabled rows, such as
        // whole and digest, do not perform the click.
        containerView.setOnClickListener {
            openLabel(data)
        }
    }

    /**
     * Changes the row's elevation only on API 21 and above. On older versions the call does
     * nothing.
     */
    fun setHighlighted(highlighted: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (highlighted) {
                containerView.translationZ = 3f
            } else {
                containerView.translationZ = 0f
            }
        }
    }

    private fun openLabel(item: LabelConfig) {
        when {
            item.label.name == string(context, R.string.add_top_label) && item.isAdd -> {
                // Started with a request code, so the result comes back to the calling activity.
                AddTopLabelActivity.start(
                    context as Activity,
                    this.identifier,
                    RequestCodes.addTopLabelRequestCode
                )
            }
            else -> {
                // Every other row opens the role screen for that label.
                LabelRoleActivity.start(context as Activity, item.label, this.identifier)
            }
        }
    }
}
