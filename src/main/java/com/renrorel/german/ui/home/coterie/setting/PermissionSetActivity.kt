/*
 * Shows one permission group's accredit options as a single-choice list and lets the user change
 * and save the choice. start passes the coterie identifier and a SettingPermissionGroup through
 * the intent, and onCreate registers the row holders, sets up the toolbar and renders the options
 * with editing off. Tapping the toolbar's right-hand text switches editing: turning it on
 * re-renders the options as enabled, and turning it off re-renders them disabled and submits.
 * accreditValue holds the chosen value and is shared by the click listener, renderOptions and
 * submitPermission. After a successful save the group's accredit is updated and the group is
 * posted on EventBus.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.UpdatePermissionBody
import com.renrorel.german.api.response.SettingPermissionGroup
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.CheckWithSubTitleHolder
import com.renrorel.german.widget.card.CheckWitSubTitle
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import org.greenrobot.eventbus.EventBus
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class PermissionSetActivity : AppBaseActivity() {

    companion object {
        val starter: Companion get() = this
        /**
         * The extras are read back under the same keys by the lazy identifier and permission
         * properties, so the keys must stay in step.
         */
        fun start(activity: Activity, identifier: String, permission: SettingPermissionGroup) {
            val starter = Intent(activity, PermissionSetActivity::class.java)
            starter.putExtra("identifier", identifier)
            starter.putExtra("permission", permission)
            activity.startActivity(starter)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * True while the option rows are enabled; only the midDesc click handler changes it.
     */
    private var editing = false

    /**
     * Value of the currently checked option; it falls back to 1 whenever the group or the tapped
     * option is null.
     */
    private var accreditValue = 1

    private val adapter = MoreAdapter()

    private val identifier: String by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * When the cache has no entry this is null, and clearFloatAudio then sets neither the title,
     * the back action nor the edit toggle.
     */
    private val coterie: Coterie? by lazy {
        SingleCoterieCache.instance.getCoterie(identifier)?.space
    }

    private val permission: SettingPermissionGroup? by lazy {
        intent?.getSerializableExtra("permission") as? SettingPermissionGroup
    }

    // Number of adapter items placed before the first option
    private val optionOffset: Int = 3

    /**
     * Marks the tapped row checked and unchecks every other CheckWitSubTitle whose title differs,
     * so the list acts as a single choice.
     */
    private val optionClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, itemPosition: Int) {
            val checkItem = view.tag as CheckWitSubTitle
            checkItem.check = true

            // Adapter positions include the leading rows, so for example position 4 maps to
            // accreditOptions index 1.
            val option = permission?.accreditOptions?.get(itemPosition - optionOffset)
            accreditValue = option?.value ?: 1
            adapter.list.filterIsInstance<CheckWitSubTitle>().filter {
                it.title != checkItem.title
            }.forEach {
                it.check = false
            }
            // A full refresh is needed because rows other than the tapped one change state.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_role)


        adapter.userSoleRegister()
        adapter.register(CheckWithSubTitleHolder::class.java, optionClickListener, mapOf("identifier" to identifier))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_title, SettingItemTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView) as RecyclerView
        adapter.attachTo(recyclerView)

        clearFloatAudio()

        // Set before the first render so the stored option appears checked.
        accreditValue = permission?.accredit ?: 1

        renderOptions(false)
    }


    /**
     * Rebuilds every row from scratch; the three items added before the options must stay exactly
     * three, or optionOffset sends taps to the wrong option.
     */
    private fun renderOptions(editing : Boolean){
        adapter.removeAllData()

        adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(30f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))


        permission?.accreditOptions?.forEach {
            // enable follows the editing flag, while disable comes from the option itself, so a
            // disabled option stays disabled even in edit mode.
            adapter.loadData(CheckWitSubTitle(it.name, check = it.value == accreditValue, enable = editing, disable = it.disabled))
        }
        adapter.loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(color(R.color.colorWindowGreyBg), dp2px(10f)))
        // Footer text with the app host formatted into the string resource.
        adapter.loadData(SettingItemTitle(String.format(string(R.string.use_computer_to_edit), AppUrlConfig.uvwAppHost),
                color(R.color.colorContentText), 14f))
    }


    private fun clearFloatAudio() {
        findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)

        coterie?.let {

            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = permission?.permissionName
                    ?: ""
            findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
                finish()
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.midDesc).text = string(R.string.edit)
            findViewById<EmojiAppCompatTextView>(ViewIds.midDesc).setOnClickListener {

                // The rows are re-rendered disabled before the request is sent, so the list stops
                // taking taps while the save is in flight.
                if(editing){
                    findViewById<EmojiAppCompatTextView>(ViewIds.midDesc).text = string(R.string.edit)
                    renderOptions(false)
                    submitPermission()
                    editing = false
                }else{
                    editing = true
                    findViewById<EmojiAppCompatTextView>(ViewIds.midDesc).text = string(R.string.photo_save)
                    renderOptions(true)
                }
            }

        }

    }

    private fun submitPermission() {
        // An unchanged choice sends no request: with accredit 2 and accreditValue 2 the method
        // returns at once.
        if (accreditValue == permission?.accredit) {
            return
        }

        val updatePermissionBody: UpdatePermissionBody? = permission?.let {
            UpdatePermissionBody(accreditValue, it.groupId, identifier, "", it.permissionId)
        }
        // No request is made when permission is null, because the body is then null.
        updatePermissionBody?.let {
            CoterieRepository.updatePermission(it)
                    .applyNetSchedulers()
                    .compose(handleResponse(identifier))
                    .subscribe({ }, { }) {
                        ToastUtils.showToast(this@PermissionSetActivity, string(R.string.save_success))
                        // Recording the saved value makes a later save with the same choice return
                        // early.
                        permission?.accredit = accreditValue

                        EventBus.getDefault().post(permission)
                    }
        }
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the transition used in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
