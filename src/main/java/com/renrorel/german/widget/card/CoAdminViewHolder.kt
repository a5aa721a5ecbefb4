/*
 * Binds a settings row for co-admins. It fetches the coterie named by identifier from
 * SingleCoterieCache; when that coterie's space has a theme color, it tints a rounded background
 * for the set_co_admin view and colors the co_admin_info text with it. Clicking co_admin_info
 * opens SettingPermissionActivity with the same identifier and the "co_admin" key. Child lookups
 * can go through a lazily built id-to-view map in a.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.ui.home.coterie.setting.SettingPermissionActivity
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_add_co_admin)
class CoAdminViewHolder(containerView: View) : MoreViewHolder<SettingItemNormal>(containerView) {
    // 按 id 缓存查找到的子视图
    override fun a(id: Int): View? {
        // The map is created on first lookup. A null entry counts as a miss, so an id that was not
        // found is searched again on the next call.
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var v: View? = viewCache!![id]

        if (v == null) {
            val view = containerView ?: return null
            v = view.findViewById<View>(id)
            viewCache!![id] = v
        }
        return v
    }
    private var viewCache: HashMap<Int, View?>? = null
    private val context: Context = containerView.context

    @MoreInject("identifier")
    val identifier = ""

    /**
     * Built once per holder and re-tinted with SRC_IN on each bind that finds a theme color, so
     * the shape's outline stays and only its fill takes the color.
     */
    private var bg: Drawable = context.shapeDrawable(R.drawable.widget_round_corner_bg)

    override fun bindData(data: SettingItemNormal, payloads: List<Any>) {
        val coterie = SingleCoterieCache.getCoterie(identifier)

        coterie?.space?.theme_color?.apply {
            val color = this.color()
            bg.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            containerView.findViewById<AppCompatTextView>(ViewIds.set_co_admin).apply {
                background = bg
            }
            containerView.findViewById<AppCompatTextView>(ViewIds.co_admin_info).apply {
                setTextColor(color)
            }
            containerView.findViewById<AppCompatTextView>(ViewIds.set_co_admin).apply {
                addOnClickListener(this)
            }
        }

        containerView.findViewById<AppCompatTextView>(ViewIds.co_admin_info).apply {
            setOnClickListener {
                // The holder's context must be an Activity, or this cast throws ClassCastException
                // when the view is clicked.
                SettingPermissionActivity.start(this@CoAdminViewHolder.context as Activity, identifier, "co_admin")
            }
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.set_co_admin).apply {
            addOnClickListener(this)
        }
    }
}
