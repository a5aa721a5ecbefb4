/*
 * Shows the list of earlier punch topics for one coterie activity. onCreate copies the
 * SpaceActivity passed in the intent into activityId, subjectDate and subjectId, then
 * loadCoterieDetails asks the server whether the user holds the create_daka permission. Success
 * and error both store a permissionResponse and call clearFloatAudio, which builds the toolbar and
 * attaches the content fragment. Because setupToolbar and createFragment both read
 * permissionResponse, they must run only after it is set. finish posts a PunchTopicEvent carrying
 * the identifier.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorPThemeActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import kotlinx.android.synthetic.main.activity_punch_history_theme.*
import org.greenrobot.eventbus.EventBus

//历史记录主题列表
class PunchHistoryThemeActivity : AppBaseActivity() {

    /**
     * Lazy, so the intent is read on first use; a missing extra gives an empty identifier.
     */
    private val identifier by lazy {
        this.intent.getStringExtra(KeyConstants.ExtraKeys.identifier()) ?: ""
    }
    private var activityId = ""
    private var subjectDate = ""
    private var subjectId = ""
    private var statusText = ""
    /**
     * Readable from outside but assigned only in onCreate, from the intent extra.
     */
    var spaceActivity: SpaceActivity? = null
        private set
    private var permissionResponse: GetPermissionByNameResponse? = null
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    companion object {
        /**
         * Passes the activity as a Serializable extra, which onCreate casts back to SpaceActivity.
         */
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity) {
            val intent = Intent(activity, PunchHistoryThemeActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.spaceActivity(), spaceActivity)
            intent.putExtra(KeyConstants.ExtraKeys.identifier(), identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_history_theme)
        intent?.let {
            it.getSerializableExtra(KeyConstants.ExtraKeys.spaceActivity())?.let {
                val spaceActivity1 = it as SpaceActivity
                spaceActivity = spaceActivity1
                activityId = spaceActivity1.id
                // Each field keeps its empty default when subject or the value is null.
                spaceActivity1.subject?.subjectDate?.let { subjectDate = it }
                spaceActivity1.subject?.id?.let { subjectId = it }
                "subjectId = $subjectId subjectDate = $subjectDate".logErrorDefaultTag()
            }
        }
        // Runs last so the fields above are filled before createFragment copies them into the
        // fragment arguments.
        loadCoterieDetails()
    }

    private fun clearFloatAudio() {
        setupToolbar()
        // After recreation the fragment manager has already restored the fragment into
        // R.id.content, so it is reused rather than added a second time.
        val restored = supportFragmentManager.findFragmentById(R.id.content)
        if (restored != null) {
            fragment = restored
            return
        }
        fragment = createFragment()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.content, fragment, fragment.javaClass.name)
            show(fragment)
        }.commitAllowingStateLoss()
    }

    private fun loadCoterieDetails() {
        // With no cached coterie, or no space identifier, no request is made and the toolbar and
        // fragment are never set up.
        val coterieDetail = SingleCoterieCache.instance.getCoterie(identifier) ?: return
        coterieDetail.space?.identifier?.let {
            // A partition is sent only for open-area coteries; otherwise the permission is checked
            // for the whole space.
            val partitionId = if (coterieDetail.isOpenArea()) spaceActivity?.partitionId else null
            CoterieReq
                    .checkPermission(it, partitionId, Permissions.create_daka.name)
                    .compose(RxTransformers.defaultTransformer())
                    .compose(RxTransformers.handleResponse(it))
                    .subscribe({ checkPermissionResponse ->
                        permissionResponse = checkPermissionResponse
                        clearFloatAudio()
                    }, {
                        // On a failed request, the permission item cached on the coterie is used
                        // instead.
                        permissionResponse = coterieDetail.getPermissionItem(Permissions.create_daka.name)
                        clearFloatAudio()
                    }).bindToActivityLifecycle(this@PunchHistoryThemeActivity)
        }
    }

    private lateinit var fragment: Fragment

    private fun setupToolbar() {
        midTitle.text = string(this, R.string.history_theme)
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        /** 添加菜单  */
        if (permissionResponse?.hasAuthorized(Permissions.create_daka.name) == true) {
            // The menu, and so the add-topic entry, appears only when create_daka is authorized.
            toolbar.inflateMenu(R.menu.toolbar_punch_history)
            toolbar.setOnMenuItemClickListener(ToolbarMenuListener())
        }
    }

    private fun createFragment(): Fragment {
        val args = Bundle()
        args.putString(KeyConstants.ExtraKeys.identifier(), identifier)
        args.putString("activityId", activityId)
        args.putString("subjectDate", subjectDate)
        args.putString("subjectId", subjectId)
        // The same permission picks the fragment: authorized users get the unreleased-topic list,
        // others get the history list.
        val flag = permissionResponse?.hasAuthorized(Permissions.create_daka.name) == true
        args.putBoolean("createDaKa", flag)
        args.putSerializable(KeyConstants.ExtraKeys.spaceActivity(), spaceActivity)
        val fragment = if (flag) {
            //未发布的话题列表
            PunchUnReleaseThemeFragment().apply { arguments = args }
        } else {
            PunchHistoryThemeFragment().apply {
                // Only the history fragment receives subjectStatus, set to "1".
                args.putString("subjectStatus", "1")
                arguments = args
            }
        }
        return fragment
    }

    override fun finish() {
        super.finish()
        // Posted on every finish, including the toolbar back button.
        EventBus.getDefault().post(PunchTopicEvent(identifier))
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /** 工具栏菜单点击的监听器  */
    private inner class ToolbarMenuListener : Toolbar.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem?): Boolean {
            val activity = spaceActivity
            // Only an explicit false blocks the action; a null spaceActivity or null isStatus
            // falls through to the request.
            if (activity?.isStatus == false) {
                ToastUtils.show(string(this@PunchHistoryThemeActivity, R.string.finish_punch_cannot_add_theme))
                return true
            }
            punchViewModel.getActivity(identifier, activityId) {
                val defaultStatusDate = ""
                // Keeps the first ten characters of expiryEnd, or an empty string when it is null.
                val expiryTime = it.expiryEnd?.substring(0, 10) ?: defaultStatusDate
                // When expiryType is 0, an empty status date is sent whatever expiryEnd holds; any
                // other type sends the trimmed expiry.
                val statusDate = if (it.expiryType == 0) defaultStatusDate else expiryTime
                // Today's date, formatted by formatYmdDash, and the status date go in the last two
                // positions; the other fields are left null.
                val param = TypeEditorExtModel(
                        activityId,
                        null,
                        null,
                        null,
                        null,
                        System.currentTimeMillis().formatYmdDash(),
                        statusDate
                )
                // The space comes from the cached coterie at click time and may be null.
                EditorPThemeActivity.launcher.launch(
                        this@PunchHistoryThemeActivity, null, param, SingleCoterieCache.instance.getCoterie(identifier)?.space
                )
            }
            // The click counts as handled in both paths; the editor opens only once getActivity
            // calls back.
            return true
        }
    }
}
