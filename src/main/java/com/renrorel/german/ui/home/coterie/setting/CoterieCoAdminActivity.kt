/*
 * Shows a coterie's admin list and lets the user add or remove co-admins. The coterie identifier
 * from the launch intent goes to every row holder and every view-model call. loadAllAdmins
 * rebuilds the list from the "admins" query. Removal runs through RemoveAdminListener, a confirm
 * dialog and removeCoAdmin, which drops the row in place. Adding goes out to UserSelectActivity,
 * comes back through onActivityResult and ends with a full reload.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.AdminViewHolder
import com.renrorel.german.widget.card.CoAdminMemberHolder
import com.renrorel.german.widget.card.CoAdminViewHolder
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_co_admin.*
import com.werb.library.action.MoreClickListener

class CoterieCoAdminActivity : AppBaseActivity() {

    /**
     * Empty string when the intent lacks the extra; being lazy, it is read only on first use,
     * after the activity has its intent.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.keys.identifier).orEmpty()
    }

    companion object Launcher {
        val launcher: Launcher get() = this
        /**
         * The right-to-left slide on entry is paired with the reverse slide applied in finish.
         */
        fun start(
            activity: Activity,
            identifier: String
        ) {
            Intent(activity, CoterieCoAdminActivity::class.java).let {
                it.putExtra(KeyConstants.keys.identifier, identifier)
                activity.startActivity(it)
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    /**
     * Used only by addCoAdmins; listing and removal go through coterieViewModel.
     */
    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this)[CoterieOperationViewModel::class.java]
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this)[CoterieViewModel::class.java]
    }
    private val adapter = MoreAdapter()
    private val removeListener = RemoveAdminListener(this)
    /**
     * A tap on the CoAdminViewHolder row hands every UserInfo now in the list to
     * UserSelectActivity, so the picker sees the present admins; the picked users return through
     * onActivityResult.
     */
    private val selectListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val userList = mutableListOf<UserInfo>()
            adapter.list.filterIsInstance<UserInfo>().forEach {
                userList.add(it)
            }
            UserSelectActivity.start(this@CoterieCoAdminActivity, identifier, userList, UserSelectActivity.coAdminType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_co_admin)
        clearFloatAudio()
        adapter.userSoleRegister()
        // Each of the three row types gets the identifier; member rows send taps to
        // removeListener, the admin row takes no clicks, and the co-admin row opens the picker.
        adapter.register(
            CoAdminMemberHolder::class.java,
            removeListener,
            mapOf("identifier" to identifier)
        )

        adapter.register(AdminViewHolder::class.java, null, mapOf("identifier" to identifier))

        adapter.register(
            CoAdminViewHolder::class.java,
            selectListener,
            mapOf("identifier" to identifier)
        )
        adapter.attachTo(recyclerView)
        loadAllAdmins()
    }

    /**
     * Sets the toolbar title and a back icon whose tap calls finish, and so plays the overridden
     * exit animation.
     */
    private fun clearFloatAudio() {
        // 修改 toolBar 样式
        midTitle.text = string(R.string.setting_co_owner)
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun loadAllAdmins() {
        // Clearing first keeps a reload, such as the one after addCoAdmins, from stacking a second
        // copy of the rows.
        adapter.removeAllData()
        coterieViewModel.getGroupUsers(
            identifier,
            pageIndex,
            "admins",
            onSuccess = { data ->
                if (data.members.isNotEmpty()) {
                    // Member rows, framed by dividers, are added whenever at least one member
                    // comes back, a single member included.
                    if (data.members.size > 0) {
                        // Rows are appended in this order: a 30dp grey gap, the members, a blank
                        // gap of dimen_100, then the user_permission setting row; with no members
                        // nothing is added and the list stays empty.
                        adapter.loadData(Division(this.color(R.color.colorWindowGreyBg), this.dp2px(30f)))
                        adapter.loadData(data.members)
                        adapter.loadData(Division(0, this.getDimenPixelSize(R.dimen.dimen_100), false))
                    } else {
                        adapter.removeData(1)
                    }
                    adapter.loadData(SettingItemNormal("user_permission"))
                }
            },
            onError = {}
        )
    }

    internal fun removeCoAdmin(info: UserInfo) {
        loading(true, true)
        // info.id must be non-null or the !! throws; on success only this row is dropped from the
        // adapter, with no reload.
        coterieViewModel.removeCoAdmin(identifier, info.id!!) {
            loading(false)
            ToastUtils.showToast(this, string(R.string.space_info_succeed))
            adapter.removeData(info)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.selectCoAdmins) {
            data?.let {
                // A missing data Intent is ignored; the extra is cast unchecked to a List of
                // UserInfo.
                @Suppress("UNCHECKED_CAST")
                val userList = it.getSerializableExtra(AppConfig.coterieUtils.userList) as List<UserInfo>
                addCoAdmins(userList)
            }
        }
    }

    private fun addCoAdmins(userList: List<UserInfo>) {
        loading(true)
        val userIds = mutableListOf<String>()
        // Users without an id are skipped, so picking three users where one has a null id sends
        // two ids.
        userList.map { it.id }.forEach {
            it?.let { it1 -> userIds.add(it1) }
        }
        // Success shows a toast and reloads the whole list; the trailing lambda turns the loading
        // indicator off.
        coteOperationViewModel.addCoAdmins(identifier, userIds, {
            ToastUtils.showToast(this, string(R.string.space_info_succeed))
            loadAllAdmins()
        }) {
            loading(false)
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
