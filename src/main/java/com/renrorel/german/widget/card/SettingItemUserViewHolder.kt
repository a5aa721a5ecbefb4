/*
 * Binds a SettingItemUser row that shows member avatars, a title, a member count and an
 * application badge, and opens a member list when tapped. In area mode it shows the item's own
 * users and opens the area manager list. Otherwise it shows the cached coterie's latest members
 * and opens the coterie user list. Coterie state comes from SingleCoterieCache, keyed by the
 * injected coterieId.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string as getString
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.subListSafe as subListSafely
import com.renrorel.german.extension.withIdentifier
import com.renrorel.german.model.SettingItemUser
import com.renrorel.german.ui.home.coterie.area.setting.AreaManagerListActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.AvatarsSettingView
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class SettingItemUserViewHolder(containerView: View) : MoreViewHolder<SettingItemUser>(containerView) {

    @MoreInject("identifier")
    var coterieId: String = ""

    @MoreInject("partition_id")
    var partitionId: String = ""

    /**
     * Resolved on first access and then kept, so it reflects the cache and the coterieId at the
     * first bind or click, not at later rebinds.
     */
    private val coterieDetailResponse by lazy { SingleCoterieCache.getCoterie(coterieId) }

    override fun bindData(data: SettingItemUser, payloads: List<Any>) {
        data.backgroundColor?.let {
            itemView.setBackgroundColor(it)
        }

        itemView.isEnabled = data.isEnable

        if (data.inArea) {
            // Copies the users and passes the range from 0 to 5 through subListSafely before
            // handing them to the avatars view.
            itemView.findViewById<AvatarsSettingView>(R.id.usersLayout).setMembers(coterieId, users = data.users.toMutableList().subListSafely(0, 5), inArea = true)
        } else {
            // When the coterie isn't cached or has no latest_members, the avatars view is not
            // updated.
            coterieDetailResponse?.latest_members?.let {
                itemView.findViewById<AvatarsSettingView>(R.id.usersLayout).setMembers(coterieId, users = it)
            }
        }
        itemView.findViewById<EmojiAppCompatTextView>(R.id.space_user).text = data.title ?: getString(R.string.space_user).withIdentifier(coterieId)

        if (data.subTitle != null) {
            // subTitle is a format pattern filled with userCount; for example, "%d members" with
            // 12 gives "12 members".
            itemView.findViewById<EmojiAppCompatTextView>(R.id.userCount).text = data.subTitle!!.format(data.userCount)
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(R.id.userCount).text = itemView.context.getString(R.string.space_user_count, data.userCount).withIdentifier(coterieId)
            itemView.findViewById<RelativeLayout>(R.id.subTitleLayout).setVisible(!isFeatureEnabled())
        }
        // The badge shows only for a positive applyCount; a count of 0 hides it without keeping
        // its space.
        itemView.findViewById<AppCompatImageView>(R.id.red_point).visibility = if (data.applyCount > 0) View.VISIBLE else View.GONE

        itemView.setOnClickListener {
            // Blocked is checked before expired, and either one stops the click with a toast; an
            // uncached coterie passes both checks.
            if (coterieDetailResponse?.`space`?.blocked == true) {
                itemView.context.showToast(itemView.context.resString(R.string.try_after_unblocked))
                return@setOnClickListener
            }

            if (coterieDetailResponse?.me?.expired == true) {
                MyApp.instance.showToast(MyApp.instance.resString(R.string.not_pay_watch_limit))
                return@setOnClickListener
            }
            if (data.inArea) {
                // Requires the row's context to be a BaseActivity; the other branch needs only an
                // Activity.
                AreaManagerListActivity.start(itemView.context as BaseActivity, coterieId = coterieId, partitionId = partitionId)

            } else {
                CoterieUserListActivity.start(itemView.context as Activity, coterieId = coterieId, fromSetting = true)
            }
        }
    }
}
