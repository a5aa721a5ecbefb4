package com.renrorel.german.widget.card

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.Space

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getString3
import com.renrorel.german.extension.getSvgDrawable
import com.renrorel.german.extension.setVisibleIf
import com.renrorel.german.model.LabelConfig
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.editor.label.AddTopLabelActivity
import com.renrorel.german.ui.home.coterie.setting.LabelRoleActivity
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.RequestCodes
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.item_setting_label)
class LabelItemHolder(containerView: View) : c_2<LabelConfig>(containerView) {
    private val context = containerView.context
    @com.werb.library.b.a_2(a = "identifier")
    private val identifier: String = ""

    override fun a(data: LabelConfig, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.title).also {
            it.text = data.label.name
            a().findViewById<AppCompatTextView>(ViewIds.permission).text = getString3(context, LabelPermissions.getRoleLabelRes(data.label.owner))
        }.postDelayed({
            // Runs 10 ms after binding so the title has been laid out; before layout `layout` is
            // null and the count falls back to 0, leaving the full permission text.
            val emptyCount = a().findViewById<AppCompatTextView>(ViewIds.title).layout?.getEllipsisCount(0) ?: 0

            if (emptyCount > 0) {
                // Permission text keeps 12 minus the characters the title lost, but never fewer
                // than 9: 1 lost gives 11, 5 lost gives 9 (not 7).
                val length = if (12 - emptyCount < 9) 9 else 12 - emptyCount
                a().findViewById<AppCompatTextView>(ViewIds.permission).text = ellipsize(getString3(context, LabelPermissions.getRoleLabelRes(data.label.owner)), length)
                // Relayout the title because the permission text beside it changed length, which
                // can change the title's free width.
                a().findViewById<AppCompatTextView>(ViewIds.title).requestLayout()
            } else {
                // Resets the full text, since a recycled row may still hold a shortened string
                // from an earlier item.
                a().findViewById<AppCompatTextView>(ViewIds.permission).text = getString3(context, LabelPermissions.getRoleLabelRes(data.label.owner))
                a().findViewById<AppCompatTextView>(ViewIds.title).requestLayout()
            }

        }, 10)

        // Branch order matters: whole and digest labels match by type before the add-entry check,
        // so they never become the add row even if their name matches.
        when {
            data.label.type_name == LabelType.whole.name -> {
                // Whole and digest rows are fixed entries: not clickable, no arrow, no permission
                // text.
                a().isEnabled = false
                a().findViewById<AppCompatImageView>(ViewIds.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_all)
                )
                a().findViewById<AppCompatImageView>(ViewIds.right).setImageDrawable(null)
                a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(context.getColor2(R.color.colorTitleTextLevel2))
                a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(false)
            }

            data.label.type_name == LabelType.digest.name -> {
                a().isEnabled = false
                a().findViewById<AppCompatImageView>(ViewIds.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_jing)
                )
                a().findViewById<AppCompatImageView>(ViewIds.right).setImageDrawable(null)
                a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(context.getColor2(R.color.colorTitleTextLevel2))
                a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(false)
            }

            // The add entry is recognised by its localized display name plus the isAdd flag; a
            // normal label with that same name but isAdd false falls to the else branch.
            data.label.name == getString3(context, R.string.add_top_label) && data.isAdd -> {
                a().isEnabled = data.isEnabled && !data.editStatus
                val addTopLabelDrawable = getSvgDrawable(context, R.drawable.svg_add_top_label)
                // Tint only when a color is supplied; otherwise the drawable keeps its own colors.
                data.color?.let {
                    DrawableCompat.setTint(addTopLabelDrawable, it)
                }
                a().findViewById<AppCompatImageView>(ViewIds.icon).setImageDrawable(
                        addTopLabelDrawable
                )
                a().findViewById<AppCompatImageView>(ViewIds.right).setImageDrawable(null)
                a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(data.textColor)
                a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(false)
            }

            else -> {
                // Rows are disabled while editing so a tap does not open the label during
                // reordering.
                a().isEnabled = data.isEnabled && !data.editStatus
                a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(context.getColor2(R.color.colorTitleTextLevel2))
                a().findViewById<AppCompatImageView>(ViewIds.icon).setImageDrawable(
                        getSvgDrawable(context, R.drawable.svg_label_normal)
                )
                // The arrow shows only for enabled labels; disabled ones keep an empty slot.
                a().findViewById<AppCompatImageView>(ViewIds.right).setImageDrawable(
                        if (data.isEnabled)
                            getSvgDrawable(context, R.drawable.svg_right_arrow2)
                        else
                            null
                )
                a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(true)
            }
        }
        // Edit mode overrides the visibilities set above: drag handle on, arrow and permission
        // hidden.
        if (data.editStatus) {
            a().findViewById<AppCompatImageView>(ViewIds.drag).visibility = View.VISIBLE
            a().findViewById<Space>(ViewIds.space).visibility = View.GONE
            a().findViewById<AppCompatImageView>(ViewIds.right).visibility = View.GONE
            a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(false)
            // Whole and digest labels cannot be edited or deleted, so their buttons stay hidden
            // even in edit mode.
            if (data.label.type_name == LabelType.whole.name || data.label.type_name == LabelType.digest.name) {
                a().findViewById<AppCompatImageView>(ViewIds.edit).visibility = View.GONE
                a().findViewById<AppCompatImageView>(ViewIds.delete).visibility = View.GONE
            } else {
                a().findViewById<AppCompatImageView>(ViewIds.edit).visibility = View.VISIBLE
                a().findViewById<AppCompatImageView>(ViewIds.delete).visibility = View.VISIBLE
            }
        } else {
            a().findViewById<AppCompatImageView>(ViewIds.drag).visibility = View.GONE
            a().findViewById<AppCompatImageView>(ViewIds.edit).visibility = View.GONE
            a().findViewById<AppCompatImageView>(ViewIds.delete).visibility = View.GONE
            a().findViewById<Space>(ViewIds.space).visibility = View.VISIBLE
            a().findViewById<AppCompatImageView>(ViewIds.right).visibility = View.VISIBLE
            // Keeps the permission visibility chosen by the branch above.
            a().findViewById<AppCompatTextView>(ViewIds.permission).setVisibleIf(
                    a().findViewById<AppCompatTextView>(ViewIds.permission).visibility == View.VISIBLE
            )
        }
        // The holder is stored on the drag handle so drag code can get back to this row.
        a().findViewById<AppCompatImageView>(ViewIds.drag).tag = this
        a(a().findViewById(ViewIds.drag))
        b(a().findViewById<AppCompatImageView>(ViewIds.edit))
        b(a().findViewById<AppCompatImageView>(ViewIds.delete))
        a().setOnClickListener {
            openLabel(data)
        }
    }

    fun setHighlighted(highlighted: Boolean) {
        // translationZ exists only from Lollipop; older devices get no raised highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (highlighted) {
                a().translationZ = 3f
            } else {
                a().translationZ = 0f
            }
        }
    }

    private fun openLabel(item: LabelConfig) {
        when {
            // Same test as the binding branch, so the add row opens the add screen and every other
            // row opens its role settings.
            item.label.name == getString3(context, R.string.add_top_label) && item.isAdd -> {
                AddTopLabelActivity.start(
                    context as Activity,
                    this.identifier,
                    RequestCodes.addTopLabelRequestCode
                )
            }
            else -> {
                LabelRoleActivity.start(context as Activity, item.label, this.identifier)
            }
        }
    }
}
