/*
 * Binds one row of a coterie settings list: it sets the title, shows or collapses the row from the
 * item's hide flag, and tints label rows with the coterie's theme color. Clicks on all other rows
 * are routed by comparing the row title with string resources. Each branch reads the coterie fresh
 * from SingleCoterieCache under the injected identifier, and the blocked flag, role, expiry and
 * kind in that cached entry decide whether to open a screen or show a toast. The injected
 * identifier and partitionId are read when the row is clicked, not when it is bound.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.AppNavigator
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.UserRole
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CoterieStatisticsActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieCoAdminActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.german.ui.home.coterie.setting.JoinTypeActivity
import com.renrorel.german.ui.home.coterie.setting.JoinWayActivity
import com.renrorel.german.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.german.ui.home.coterie.setting.SettingJoinPreviewActivity
import com.renrorel.german.ui.home.coterie.setting.SettingPermissionActivity
import com.renrorel.german.ui.im.event.EventPlaceholder
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import org.greenrobot.eventbus.EventBus

class CoterieSettingItemHolder(containerView: View) : MoreViewHolder<SettingItemNormal>(containerView) {

    private val context: Context = containerView.context
    /**
     * Nullable and passed unchanged to LabelSetActivity and SettingPermissionActivity.
     */
    @MoreInject("partition_id")
    private var partitionId: String? = null


    /**
     * Key for every SingleCoterieCache lookup and the coterie argument for every screen opened
     * here. It stays empty until injected.
     */
    @MoreInject("identifier")
    private var identifier = ""


    override fun bindData(data: SettingItemNormal, payloads: List<Any>) {
        val titleText = containerView.findViewById<AppCompatTextView>(R.id.titleText)
        titleText.text = data.title

        // A null hide flag leaves visibility and height untouched, so a recycled view keeps
        // whatever the last bind set.
        data.hide?.let {
            if (it){
                containerView.visibility = View.GONE
                containerView.layoutParams.apply {
                    height = 0
                }
            }else{
                containerView.visibility = View.VISIBLE
                containerView.layoutParams.apply {
                    // Shown rows get a fixed 50dp height, converted to pixels.
                    height = dp2px(context, 50f)
                }
            }
        }
        // Falls back to colorAccent when there is no cached coterie, no space or no theme color.
        // For example, an identifier missing from the cache gives the accent color.
        val currentcoterie =
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()
                ?: color(R.color.colorAccent)

        // Routing is by the displayed title text, so any title that matches none of these strings
        // takes the else branch.
        when (data.title){
            string(context, R.string.add_top_label),string(context, R.string.look_more_label),string(context, R.string.add_new_label) -> {
                titleText.setTextColor(currentcoterie)
                // These label rows pass their click handling to the base holder through addOnClickListener()
                // instead of getting a listener here.
                addOnClickListener(containerView)
            }
            // This admin label row is only recolored, and any click handler left on the view is cleared.
            string(context, R.string.add_top_label_admin) ->{
                titleText.setTextColor(currentcoterie)
                containerView.setOnClickListener(null)
            }
            else -> {
                // A new listener replaces the old one on every bind. The inner when compares
                // data.title again when the row is clicked.
                containerView.setOnClickListener {
                    when(data.title){
                        //空间设置
                        context.getString(R.string.space_setting) -> {
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true) {
                                CoterieInfoSettingActivity.start(context as Activity, identifier)
                            } else {
                                CoterieInfoSettingActivity.start(context as Activity, identifier)
                            }
                        }
                        //空间运营数据
                        context.getString(R.string.space_count) -> {
                            //并且当前用户的权限不是管理
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true && SingleCoterieCache.instance.getCoterie(identifier)?.me?.role != UserRole.admin) {
                                // The toast appears only for a blocked space whose current role is
                                // not admin. An admin of a blocked space still reaches the
                                // statistics page, and a missing cache entry counts as not
                                // blocked.
                                ToastUtils.show(context, string(context, R.string.try_after_unblocked))
                            } else {
                                // The URL template is filled with the identifier first and then
                                // the session token. When there is no session token, an empty
                                // string is used instead.
                                val htmlUrl = String.format(AppUrlConfig.getUvwStatisticsLink(),identifier, SessionStore.token?.token ?: "")
                                CoterieStatisticsActivity.launcher.startUp(context as Activity, htmlUrl,identifier)
                            }
                        }

                        //自定义Label
                        context.getString(R.string.top_label) -> {
                            when {
                                // Blocked is checked before expired, so a space that is both
                                // blocked and expired shows the unblock message.
                                SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true -> {
                                    ToastUtils.show(context, string(context, R.string.try_after_unblocked))
                                }
                                SingleCoterieCache.instance.getCoterie(identifier)?.me?.expired == true -> {
                                    // This toast uses the application instance rather than the
                                    // row's context.
                                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                                }
                                else -> {
                                    LabelSetActivity.launcher.launch(context as Activity, identifier,partitionId)
                                }
                            }

                        }

                        //联合管理员设置
                        context.getString(R.string.setting_co_owner) -> {
                            // The check is `== true`, so a coterie with no cache entry or a null
                            // blocked flag is treated as not blocked and the screen opens.
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true) {
                                ToastUtils.show(context, string(context, R.string.try_after_unblocked))
                            } else {
                                CoterieCoAdminActivity.launcher.start(context as Activity, identifier)
                            }
                        }

                        //成员权限设置
                        context.getString(R.string.setting_member_permission) -> {
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true) {
                                ToastUtils.show(context, string(context, R.string.try_after_unblocked))
                            } else {
                                // The role string "member" selects which role's permissions the
                                // screen edits. The co-admin branch passes "co_admin" to the same
                                // screen.
                                SettingPermissionActivity.start(context as Activity, identifier, "member",partitionId)
                            }
                        }

                        //联合管理员权限设置
                        context.getString(R.string.setting_co_admin_permission) -> {
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked == true) {
                                ToastUtils.show(context, string(context, R.string.try_after_unblocked))
                            } else {
                                SettingPermissionActivity.start(context as Activity, identifier, "co_admin",partitionId)
                            }
                        }

                        //预览空间列表未登录
                        context.getString(R.string.watch_space_not_login),
                        context.getString(R.string.watch_space_preview)-> {
                            // Both preview titles open the same preview screen.
                            SettingJoinPreviewActivity.launcher.start(context as Activity, identifier)
                        }

                        //从群聊导入
                        string(R.string.choice_from_group_chat) -> {
                            // This row opens nothing. It posts an EventPlaceholder on the default
                            // EventBus for whichever subscriber handles group chat import.
                            EventBus.getDefault().post(EventPlaceholder())
                        }

                        //我的课程
                        context.getString(R.string.me_course) -> {
                            // Requires the view's context to be an AppBaseActivity, because the
                            // cast throws otherwise. The other branches need only an Activity.
                            AppNavigator.openMyCourses(context as AppBaseActivity,identifier)
                        }

                        //加入方式设置
                        context.getString(R.string.setting_join_way) -> {
                            // A paid space, meaning kind equals KindMode.pay.name, opens
                            // JoinWayActivity. Any other kind, including null, opens
                            // JoinTypeActivity.
                            if (SingleCoterieCache.instance.getCoterie(identifier)?.space?.kind == KindMode.pay.name){
                                //付费空间
                                JoinWayActivity.start(context as Activity, identifier)
                            }else{
                                //免费空间
                                JoinTypeActivity.launcher.start(context as Activity, identifier)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }

    }
}
