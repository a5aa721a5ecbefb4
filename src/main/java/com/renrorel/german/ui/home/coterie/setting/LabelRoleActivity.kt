/*
 * Lets the user choose which role owns a label (anyone, admin, co-admin, area manager or a custom
 * member list) and saves that choice to the server. The label and an identifier come from the
 * launching intent, and the coterie and its area flag are looked up in SingleCoterieCache by that
 * identifier. A tap on a row calls updateRoleSelection to move the checkmark and then
 * submitMembers to send the change. The change goes through LabelReq for area coteries and through
 * LabelViewModel for the rest. On success publishRoleChange writes the role back onto the label
 * and posts an IdentifierLabel event; the custom row goes through UserSelectActivity and returns
 * in onActivityResult.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.AreaOwnerPinnedLabel
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.Role
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.loadingTransformer as delayedLoadingTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.LabelRepository as LabelReq
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_label_role.*
import org.greenrobot.eventbus.EventBus

class LabelRoleActivity : AppBaseActivity() {

    /**
     * Resolved on first use from the cache entry for the intent's identifier; null when the cache
     * holds no entry, which makes setupViews and both network methods return early.
     */
    private val coterie: Coterie? by lazy { SingleCoterieCache.getCoterie(identifier)?.space }

    private val label: Label? by lazy { intent.getSerializableExtra("label") as Label }

    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.identifier) ?: "" }

    /**
     * False when the cache has no entry, so such labels take the view-model path.
     */
    private val isArea: Boolean by lazy { SingleCoterieCache.getCoterie(identifier)?.isOpenArea() ?: false }

    private val labelViewModel: LabelViewModel by lazy { ViewModelProvider(this).get(LabelViewModel::class.java) }

    /**
     * Starts as anyone but is replaced by the label's stored owner in setupViews, and is what both
     * submit paths send.
     */
    private var role: Role? = Role.anyone

    /**
     * Holds the custom member list, filled either from the server in loadMembers or from the
     * picker result, and kept across role switches so the custom choice can be restored.
     */
    private val selectedMembers: ArrayList<UserInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_role)

        setupViews()
    }

    private fun setupViews() {
        val successDrawable = getSvgDrawable(this, R.drawable.svg_check)
        midTitle.setText(string(this, R.string.label_role_manage))

        // Without a coterie only the title is set, and no row gets a click listener.
        coterie ?: return
        coterie?.let {
            areaManager.setVisibleIf(isArea)

            it.theme_color?.let { themeColor ->
                val roleDrawable = getSvgDrawable(this, R.drawable.svg_role_custom)
                // Tinting in SRC_IN mode paints the icon's own shape in the coterie's theme
                // colour.
                roleDrawable.setColorFilter(themeColor.color(), PorterDuff.Mode.SRC_IN)
                customIcon.background = roleDrawable

                toolbar.setNavigationIcon(getSvgDrawable(this, R.drawable.svg_back_dark))
                toolbar.setNavigationOnClickListener { finish() }

                // One drawable instance backs all five checkmarks, so this single tint colours
                // every one of them.
                successDrawable.setColorFilter(themeColor.color(), PorterDuff.Mode.SRC_IN)
                allSelect.background = successDrawable
                adminSelect.background = successDrawable
                coAdminSelect.background = successDrawable
                customSelect.background = successDrawable
                areaManagerSelect.background = successDrawable
            }

            label?.let { nnLabel ->
                midSubTitle.text = "#${nnLabel.name}"
                // The first render shows the owner already saved on the label, before any tap.
                role = nnLabel.owner
                updateRoleSelection(role)

                all.setOnClickListener {
                    updateRoleSelection(Role.anyone)
                    submitMembers(null)
                }
                admin.setOnClickListener {
                    updateRoleSelection(Role.admin)
                    submitMembers(null)
                }
                coAdmin.setOnClickListener {
                    updateRoleSelection(Role.co_admin)
                    submitMembers(null)
                }
                areaManager.setOnClickListener {
                    updateRoleSelection(Role.partition_admin)
                    submitMembers(null)
                }
                custom.setOnClickListener {
                    // Without chosen members the picker is opened first
                    if (selectedMembers.isNotEmpty()) {
                        updateRoleSelection(Role.members)
                        submitMembers(selectedMembers)
                    } else {
                        UserSelectActivity.start(this, identifier, type = UserSelectActivity.roleType)
                    }
                }
                customIcon.setOnClickListener {
                    // Reopens the picker with the current list preselected, and does nothing until
                    // a custom list exists.
                    if (selectedMembers.isNotEmpty()) UserSelectActivity.start(this, identifier, selectedMembers, type = UserSelectActivity.roleType)
                }
            }
        }
    }

    private fun updateRoleSelection(role: Role?) {
        // A null role changes neither the field nor any view.
        role ?: return
        this.role = role
        when (role) {
            Role.members -> {
                customSelect.visibility = View.VISIBLE
                allSelect.visibility = View.INVISIBLE
                adminSelect.visibility = View.INVISIBLE
                coAdminSelect.visibility = View.INVISIBLE
                areaManagerSelect.visibility = View.INVISIBLE
                // If no custom list is known yet, the list is fetched and the summary is filled in
                // when it arrives.
                if (selectedMembers.isEmpty()) {
                    label?.let { loadMembers(it) }
                } else {
                    showMemberSummary(selectedMembers)
                }
                customIcon.visibility = View.VISIBLE
            }
            Role.co_admin -> {
                coAdminSelect.visibility = View.VISIBLE
                allSelect.visibility = View.INVISIBLE
                adminSelect.visibility = View.INVISIBLE
                customSelect.visibility = View.INVISIBLE
                areaManagerSelect.visibility = View.INVISIBLE
                // The custom edit icon stays visible once a member list exists, so it can still be
                // edited after switching to a fixed role.
                if (selectedMembers.isEmpty()) customIcon.visibility = View.INVISIBLE
            }
            Role.admin -> {
                adminSelect.visibility = View.VISIBLE
                allSelect.visibility = View.INVISIBLE
                coAdminSelect.visibility = View.INVISIBLE
                customSelect.visibility = View.INVISIBLE
                areaManagerSelect.visibility = View.INVISIBLE
                if (selectedMembers.isEmpty()) customIcon.visibility = View.INVISIBLE
            }
            Role.partition_admin -> {
                adminSelect.visibility = View.INVISIBLE
                allSelect.visibility = View.INVISIBLE
                coAdminSelect.visibility = View.INVISIBLE
                customSelect.visibility = View.INVISIBLE
                areaManagerSelect.visibility = View.VISIBLE
                if (selectedMembers.isEmpty()) customIcon.visibility = View.INVISIBLE
            }
            Role.anyone -> {
                allSelect.visibility = View.VISIBLE
                adminSelect.visibility = View.INVISIBLE
                coAdminSelect.visibility = View.INVISIBLE
                customSelect.visibility = View.INVISIBLE
                areaManagerSelect.visibility = View.INVISIBLE
                if (selectedMembers.isEmpty()) customIcon.visibility = View.INVISIBLE
            }
            else -> {
            }
        }
    }

    private fun submitMembers(userInfoList: List<UserInfo>?) {
        coterie ?: return
        // This local identifier is the coterie's own and shadows the intent identifier that
        // publishRoleChange posts.
        val identifier = coterie?.identifier ?: return
        label ?: return

        // Area labels are updated through LabelReq, others through the view model
        if (isArea) {
            label?.let {
                // The area request takes its member ids from selectedMembers rather than from the
                // passed list. For example, a tap on admin with two stored members still sends
                // those two ids along with the admin role.
                LabelReq
                        .areaSetOwner(identifier, it.id, AreaOwnerPinnedLabel(
                                role!!,
                                selectedMembers.map { member -> member.id })
                        )
                        .compose(delayedLoadingTransformer())
                        .compose(handleResponse(identifier))
                        .subscribe(
                                { publishRoleChange() },
                                { }
                        )
                        .bindToActivityLifecycle(this)
            }

            return
        }

        label?.let {
            // The callback runs on success, clears the loading state and then publishes the
            // change.
            labelViewModel.updateTopLabelRole(identifier!!, it.id, role!!.name, userInfoList) {
                loading(false)
                publishRoleChange()
            }
        }
    }

    /**
     * Runs only after a successful save. It redraws for the saved role, copies it onto the label,
     * and notifies EventBus subscribers with the intent identifier and the updated label.
     */
    private fun publishRoleChange() {
        updateRoleSelection(role)
        label?.owner = role!!
        EventBus.getDefault().post(IdentifierLabel(identifier, label))
    }

    private fun loadMembers(label: Label) {
        coterie ?: return
        val identifier = coterie?.identifier ?: return
        // A placeholder that stays in place if the request fails or returns no members.
        fee.text = "..."

        if (isArea) {
            LabelReq.areaLabelMember(identifier, label.id)
                    .applyNetSchedulers()
                    .compose(handleResponse())
                    .subscribe(
                            {
                                // An empty or null response leaves the current selectedMembers
                                // untouched.
                                if (!it.members.isNullOrEmpty()) {
                                    selectedMembers.clear()
                                    selectedMembers.addAll(it.members!!)
                                    showMemberSummary(selectedMembers)
                                }
                            },
                            { }
                    )
                    .bindToActivityLifecycle(this)
            return
        }

        labelViewModel.getTopLabelMembers(identifier, label.id) {
            if (it.members.isNotEmpty()) {
                selectedMembers.clear()
                selectedMembers.addAll(it.members)
                showMemberSummary(selectedMembers)
            }
        }
    }

    /**
     * Needs a non-empty list, and every caller checks this first. Five members show the first two
     * nicknames and the count 5 through more_people; two members use two_people; one member shows
     * just that nickname.
     */
    private fun showMemberSummary(memberList: List<UserInfo>) {
        val content = if (memberList.size > 2) {
            String.format(MyApp.instance.string(R.string.more_people),
                    memberList[0].nickname,
                    memberList[1].nickname,
                    memberList.size)
        } else if (memberList.size == 2) {
            String.format(MyApp.instance.string(R.string.two_people),
                    memberList[0].nickname,
                    memberList[1].nickname)
        } else {
            memberList[0].nickname
        }

        fee.text = content
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result from the member picker that carries data is handled; a cancelled
        // picker leaves the role and list as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.selectMembers && data != null) {
            // Set before submitting so the request carries the members role. The checkmark itself
            // only moves once publishRoleChange runs on success.
            role = Role.members

            @Suppress("UNCHECKED_CAST")
            val members = data.getSerializableExtra(AppConfig.memberList) as List<UserInfo>

            selectedMembers.clear()
            selectedMembers.addAll(members)
            submitMembers(members)
        }
    }

    /**
     * Plays the reverse of the slide that start applies, so the screen exits the way it came in.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        fun start(activity: Activity, label: Label, identifier: String) {
            val intent = Intent(activity, LabelRoleActivity::class.java)
            // Stored under the same "label" key that the lazy label property reads, and must be
            // Serializable for that lookup.
            intent.putExtra("label", label)
            intent.putExtra(KeyConstants.identifier, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
