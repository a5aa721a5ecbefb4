/*
 * Binds one switch row of a coterie or chat settings list and sends each user toggle to the place
 * that handles it. bindData sets the title and checked state, tints the switch from the cached
 * coterie's theme color, and stops early when notifications are blocked or the user has no role.
 * It then attaches a listener that picks the action by comparing the row title with localized
 * strings. Actions post EventBus events, call view models scoped to the hosting activity, or send
 * a punch request whose failure flips the switch back. The cached coterie in SingleCoterieCache is
 * read during binding and updated by the success callbacks.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.AppOpsManager
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as CoterieUtil
import com.renrorel.german.extension.color as appColor
import com.renrorel.german.extension.string as appString
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.tint as tintSwitch
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowFlagEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTextEvent
import com.renrorel.german.ui.home.coterie.setting.AllowCustomLabelEvent
import com.renrorel.german.ui.home.coterie.setting.AllowPinnedLabelEvent
import com.renrorel.german.ui.home.coterie.setting.UpdateSwitchStatusEvent
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.utils.getString as getPrefString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus
import java.lang.reflect.InvocationTargetException

/**
 * Holder for a SettingItemSwitch row; it reads its coterie through the injected coterieId.
 */
class CoterieSettingSwitchHolder(containerView: View) :
    MoreViewHolder<SettingItemSwitch>(containerView) {
    /**
     * Resolved from the hosting activity on first use, so it is the same instance the activity and
     * other holders get; the context must be an AppCompatActivity or the cast throws.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(CoterieOperationViewModel::class.java)
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Built with its own factory, unlike the other view models; the LiveData fields it exposes are
     * what the chat-group rows post into.
     */
    private val vm: IMSettingViewModel by lazy {
        ViewModelProviders.of(
            containerView.context as AppCompatActivity,
            IMSettingViewModel.ViewModelFactory()
        )
            .get(IMSettingViewModel::class.java)
    }

    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(PunchViewModel::class.java)
    }
    /**
     * Created lazily by a and kept for the holder's lifetime, so each view is looked up once per
     * holder.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set only around the programmatic revert of a failed punch request, so the listener ignores
     * that change.
     */
    private var reverting = false

    /**
     * Filled by the MoreInject mechanism under the key "identifier"; while it stays empty, cache
     * lookups by this id feed the null branches below.
     */
    @MoreInject("identifier")
    var coterieId: String = ""
    override fun bindData(data: SettingItemSwitch, payloads: List<Any>) {
        (a(ViewIds.titleText) as EmojiAppCompatTextView).text = data.title
        val switchTab = a(ViewIds.switchTab) as SwitchCompat
        // Holders are recycled, so the old row's listener is removed before isChecked is set;
        // otherwise restoring state would fire the previous row's action.
        switchTab.setOnCheckedChangeListener(null)

        // When the system blocks notifications, the new-notify row is shown off and disabled and
        // gets no listener, so the user cannot turn it on in the app.
        if (!isNotificationAllowed() && data.title == context.resString(R.string.space_new_notify)) {
            switchTab.isChecked = false
            switchTab.isEnabled = false
            return
        }

        switchTab.isChecked = data.check

        // Both colors fall back to the same resource color when the coterie or its theme color is
        // missing; the second uses the "66" variant of the theme color.
        val normalColor =
            CoterieUtil.getCoterie(coterieId)?.space?.theme_color?.color() ?: appColor(R.color.color_00BCB8)
        val uncheckColor =
            CoterieUtil.getCoterie(coterieId)?.space?.theme_color?.color("66") ?: appColor(R.color.color_00BCB8)

        // Without a role in the coterie only the enabled state and the tint are applied
        CoterieUtil.getCoterie(coterieId)?.me?.role ?: run {
            switchTab.isEnabled = data.isEnable
            switchTab.tintSwitch(uncheckColor, false)
            return
        }

        // Returning true consumes every touch, so a blocked coterie's switch cannot change; the
        // toast is shown once per tap, on ACTION_UP.
        if (CoterieUtil.getCoterie(coterieId)?.space?.blocked == true) {
            switchTab.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    context.toast(context.resString(R.string.try_after_unblocked))
                }
                true
            }
        }

        switchTab.setOnCheckedChangeListener(null)

        switchTab.isEnabled = data.isEnable
        if (data.isEnable) {
            switchTab.tintSwitch(normalColor, false)
        } else {
            switchTab.tintSwitch(uncheckColor, false)
        }

        // Titles that match none of the branches get a listener that does nothing, because the
        // when has no else.
        switchTab.setOnCheckedChangeListener { _, isChecked ->
            if (reverting) return@setOnCheckedChangeListener
            when (data.title) {
                context.resString(R.string.label_set_must_choice) -> {
                    EventBus.getDefault().post(AllowPinnedLabelEvent(isChecked))
                }
                context.resString(R.string.label_set_allow) -> {
                    EventBus.getDefault().post(AllowCustomLabelEvent(isChecked))
                }
                context.resString(R.string.setting_allow_72_hour) -> {
                    containerView.setBackgroundResource(R.color.colorWindowBg)
                    EventBus.getDefault().post(UpdateSwitchStatusEvent(isChecked))
                }
                context.resString(R.string.search_space) -> {
                    updateSearch(isChecked)
                }
                context.resString(R.string.all_user_im) -> {
                    updateChatroom(isChecked)
                }
                context.resString(R.string.space_new_notify) -> {
                    updateNotice(isChecked)
                }
                context.resString(R.string.topic_share_permission) -> {
                    updateTopicShare(isChecked)
                }
                // For example, on with a stored punch id sends "1" to the server and posts the
                // event only after success; with no id the event is posted at once and nothing is
                // sent.
                context.resString(
                    R.string.allow_punch_times
                ) -> {
                    // An empty id means no punch id is saved under this key, so the choice is only
                    // posted locally.
                    val punchId = context.getPrefString(
                        PunchSettingActivity.punchId,
                        ""
                    )
                    val allow = if (isChecked) "1" else "0"
                    if (punchId.isNotEmpty()) {
                        punchViewModel.setPunchAllowMulti(coterieId, punchId, allow) {
                            EventBus.getDefault().post(PunchAllowTextEvent(allow))
                        }
                    } else {
                        EventBus.getDefault().post(PunchAllowTextEvent(allow))
                    }
                }
                context.resString(
                    R.string.allow_show_punch_at_home
                ) -> {
                    val punchId = context.getPrefString(
                        PunchSettingActivity.punchId,
                        ""
                    )
                    // Same split as above, but the request goes through PunchReq directly so a
                    // failure can flip the switch back.
                    if (punchId.isNotEmpty()) {
                        val disposable = PunchReq.setPunchShowInHome(
                            coterieId,
                            punchId,
                            isChecked
                        )
                            .compose(RxTransformers.defaultTransformer())
                            .compose(
                                RxTransformers.handleResponse(
                                    coterieId,
                                    true
                                )
                            )
                            .subscribe({
                                EventBus.getDefault().post(PunchAllowFlagEvent(isChecked))
                            }, { throwable ->
                                if (throwable is ServerThrowable) {
                                    // Only server errors show a message; other failures just
                                    // revert the switch.
                                    showToast(throwable.error.error.message)
                                }
                                // On failure the switch is flipped back without running the
                                // listener again.
                                reverting = true
                                switchTab.isChecked = !isChecked
                                reverting = false
                            })
                        // The subscription is tied to the activity lifecycle, which requires the
                        // context to be a FragmentActivity.
                        RxTransformers.bindToActivityLifecycle(disposable, context as FragmentActivity)
                    } else {
                        EventBus.getDefault().post(PunchAllowFlagEvent(isChecked))
                    }
                }
                appString(
                    R.string.join_group_chat_audit
                ) -> {
                    // 加群审核
                    vm.success.postValue(isChecked)
                }
                // postValue may be called from any thread; observers get the value later on the
                // main thread, and only the last of several quick posts is delivered.
                appString(
                    R.string.other_rule
                ) -> {
                    // 群加人附加条件
                    "switch 附加条件 发射 openRule2.postValue = $isChecked".logErrorDefaultTag()
                    vm.multiConditionEnabled.postValue(isChecked)
                }

                // This row writes to the view model's muted field, and the next one writes to
                // banned.
                appString(R.string.set_to_top) -> {
                    vm.muted.postValue(isChecked)
                }
                appString(R.string.notice_disable) -> {
                    vm.banned.postValue(isChecked)
                }
            }
        }
    }

    private fun updateSearch(isChecked: Boolean) {
        // The key "search" names the server field; the callback updates the cached coterie, so
        // later binds read the new value.
        coterieOperationViewModel.bindSpaceKey(
            coterieId,
            "search",
            isChecked
        ) {
            CoterieUtil.getCoterie(coterieId)?.space?.search = isChecked
        }
    }

    private fun updateChatroom(isChecked: Boolean) {
        coterieOperationViewModel.bindSpaceKey(
            coterieId,
            "chatroom",
            isChecked
        ) {
            CoterieUtil.getCoterie(coterieId)?.space?.chatroom = isChecked
        }
    }

    private fun updateNotice(isChecked: Boolean) {
        // Notice is a per-member setting, so the cache update goes to me rather than space, and
        // the value is sent as the text "true" or "false".
        coterieViewModel.updateCoterieField(
            coterieId,
            "notice",
            isChecked.toString(),
            {
                CoterieUtil.getCoterie(coterieId)?.me?.notice = isChecked
            }
        )
    }

    private fun updateTopicShare(isChecked: Boolean) {
        // Same pattern as search and chatroom, with the key "topic_share".
        coterieOperationViewModel.bindSpaceKey(
            coterieId,
            "topic_share",
            isChecked
        ) {
            CoterieUtil.getCoterie(coterieId)?.space?.topic_share = isChecked
        }
    }

    // Reads the notification app-op through reflection
    private fun isNotificationAllowed(): Boolean {
        // Result is true only when checkOpNoThrow returns MODE_ALLOWED; any of the five caught
        // reflection errors falls through to false, which makes bindData disable the notify row.
        val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = context.applicationInfo
        val pkg = context.applicationContext.packageName
        val uid = appInfo.uid

        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)

            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                String::class.java
            )

            val opPostNotificationValue =
                appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored and
            // the op code comes back as an Int.
            val value = opPostNotificationValue.get(Int::class.java) as Int

            return checkOpNoThrowMethod.invoke(
                mAppOps,
                value, uid, pkg
            ) as Int == AppOpsManager.MODE_ALLOWED

        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Declared after the methods but set when the holder is constructed, so it is ready before
     * bindData runs.
     */
    private val context = containerView.context

    // Cached lookup of child views by id
    override fun a(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![id]
        // A stored null also takes this branch, so an id with no view is searched again on every
        // call.
        if (v == null) {
            v = containerView.findViewById(id)
            viewCache!![id] = v
        }
        return v
    }
}
