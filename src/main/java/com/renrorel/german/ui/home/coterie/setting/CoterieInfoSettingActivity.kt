/*
 * Shows the settings list for one coterie space, found in SingleCoterieCache by the identifier
 * passed in the launch intent. onCreate sets up the toolbar, registers one view holder per row
 * type on a MoreAdapter, attaches it to the recycler view, and then builds the rows from the
 * cached coterie. An IdentifierLabel event rebuilds the whole list from the cache. A
 * DefaultOpenSelectState event swaps only the open-goods row. The companion start launches the
 * screen with a slide animation, and finish plays the matching slide back.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findIndexWithTitle as findPositionByTitle
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingHeader
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.DefaultOpenSelectState
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.card.CoterieHeaderViewHolder
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.card.SettingTip
import com.renrorel.german.widget.card.SettingTipViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_coterie_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoterieInfoSettingActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_info)
        // The toolbar, title and subtitle are set before any rows are built; the subtitle is
        // always made visible.
        onPageFinished()
        adapter.userSoleRegister()
        // register the view holder of each setting row type
        adapter.register(SettingTipViewHolder::class.java)
        // Each registered holder gets the coterie identifier in its extra map. This is the first
        // read of the lazy identifier, so the intent extra is read at this point.
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_header, CoterieHeaderViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingItemHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_right_title, CoterieRightItemHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_switch, CoterieSettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_title, SettingItemTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.attachTo(recyclerView)

        // Rows are loaded only after every holder type is registered and the adapter is attached.
        onPageStarted()
    }

    private fun onPageStarted() {
        // Clearing first lets the spaceUpdateEvent handler call this again without appending a
        // second copy of every row.
        adapter.removeAllData()
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        // If the cache has no coterie for the identifier, or the coterie has no space, the list
        // stays empty after the clear.
        coterie?.space?.let {
            adapter.loadData(SettingHeader(it))
            // The tip appears for any role other than member, including when me is null, because
            // null != UserRole.member is true.
            if (coterie.me?.role != UserRole.member) {
                adapter.loadData(SettingTip(string(R.string.tip_info)))
            }
            adapter.loadData(Line(2, dp2px(0f)))
            adapter.loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
            // The feature flag picks between two layouts. When it is enabled, the list shows a
            // home title and a not-logged-in preview row. When it is disabled, the list shows a
            // join title, a join-way row, a preview row and a search switch.
            if (isFeatureEnabled()) {
                adapter.loadData(SettingItemTitle(getString(R.string.home), color(R.color.colorSettingText), 13f))
            } else {
                adapter.loadData(SettingItemTitle(getString(R.string.join_space), color(R.color.colorSettingText), 13f))
            }
            if (!isFeatureEnabled()) {
                adapter.loadData(SettingItemNormal(getString(R.string.setting_join_way)))
            }
            if (isFeatureEnabled()) {
                adapter.loadData(SettingItemNormal(getString(R.string.watch_space_not_login), preview = it.preview))
            } else {
                adapter.loadData(SettingItemNormal(getString(R.string.watch_space_preview), preview = it.preview))
            }
            if (!isFeatureEnabled()) {
                // The third argument is true only when the current user is an admin, so it is
                // false when me or its role is null.
                adapter.loadData(SettingItemSwitch(getString(R.string.search_space), it.search, coterie.me?.role == UserRole.admin))
            }
            adapter.loadData(Line(2, dp2px(10f)))
            adapter.loadData(SettingItemTitle(getString(R.string.space_fun), color(R.color.colorSettingText), 13f))
            // A blocked space always shows the chat switch as off, whatever it.chatroom holds.
            if (it.blocked) {
                adapter.loadData(SettingItemSwitch(getString(R.string.all_user_im), false, coterie.me?.role == UserRole.admin))
            } else {
                adapter.loadData(SettingItemSwitch(getString(R.string.all_user_im), it.chatroom, coterie.me?.role == UserRole.admin))
            }
            coterie.space?.let { space -> adapter.loadData(SettingItemSwitch(getString(R.string.topic_share_permission), space.topic_share, coterie.me?.role == UserRole.admin)) }
            if (coterie.me?.role == UserRole.admin) {
                // The status text checks open_good_things == true on a fresh cache lookup, so a
                // null or missing value shows as not open yet.
                adapter.loadData(SettingItemRight(getString(R.string.open_goods_item), string(if (SingleCoterieCache.instance.getCoterie(identifier)?.open_good_things == true) R.string.already_open else R.string.not_open_yet)))
            }
            // The top label row is added only for coteries whose isOpenArea() is false.
            if (!coterie.isOpenArea()) {
                adapter.loadData(SettingItemNormal(getString(R.string.top_label)))
            }
            // Only admins get the user-management section, made of a spacer line, a title and
            // three permission rows.
            if (coterie.me?.role == UserRole.admin) {
                adapter.loadData(Line(2, dp2px(10f)))
                adapter.loadData(SettingItemTitle(getString(R.string.manage_user), resources.getColor(R.color.colorSettingText), 13f))
                adapter.loadData(SettingItemNormal(getString(R.string.setting_co_owner)))
                adapter.loadData(SettingItemNormal(getString(R.string.setting_co_admin_permission)))
                adapter.loadData(SettingItemNormal(getString(R.string.setting_member_permission)))
            }
            // A closing spacer without a line ends the list.
            adapter.loadData(Division(color(R.color.colorWindowBg), getDimenPixelSize(R.dimen.dimen_5), line = false))
        }
    }

    /**
     * A missing extra gives an empty identifier rather than null, so holder registration and the
     * cache lookup still run.
     */
    private val identifier: String by lazy { intent.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }

    private fun onPageFinished() {
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        midTitle.text = string(R.string.space_setting)
        midSubTitle.text = string(R.string.only_co_and_admin_can_set)
        midSubTitle.setVisible(true)
    }

    /**
     * One adapter is shared by holder registration, row building and both event handlers.
     */
    private val adapter = MoreAdapter()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openGoodsThings(event: DefaultOpenSelectState) {
        // The row is found by its title text, so a change to R.string.open_goods_item moves both
        // the inserted row and this lookup together.
        val index = adapter.findPositionByTitle(getString(R.string.open_goods_item))
        // Only positions above zero are replaced. When rows exist, position 0 holds the header,
        // and any missing-row result is skipped.
        if (index > 0) {
            // The new status comes from the event, not the cache, so the rest of the list is left
            // untouched.
            adapter.replaceData(index, SettingItemRight(getString(R.string.open_goods_item), string(if (event.open) R.string.already_open else R.string.not_open_yet)))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", this@CoterieInfoSettingActivity::class.java.name + " SpaceUpdateEvent " + event)
        onPageFinished()
        // Rebuilding runs the toolbar setup again and reloads every row from the cache, because
        // onPageStarted clears the adapter first.
        onPageStarted()
    }

    override fun finish() {
        super.finish()
        // The transition is overridden right after super.finish so the screen slides out to the
        // right.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * Stores the identifier under the same key that the lazy identifier property reads.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, CoterieInfoSettingActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            activity.startActivity(intent)
            // This animation pair is the mirror of the one used in finish.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
