/*
 * Builds a push-notification settings screen as a single RecyclerView whose rows are chosen by the
 * type of each list item. On create and on every resume the activity checks through reflection
 * whether the app may post notifications, and stores the result in notificationsEnabled. It then
 * fetches the user's push settings and fills the adapter with a disabled banner, section titles,
 * global interaction switches and per-space switches. GroupViewHolder reads notificationsEnabled
 * from its host activity, so the check must run before binding. Each toggle sends one update
 * request and restores the switch on failure, using a flag that stops the restore from sending
 * another request.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.tint as tintSwitch
import com.renrorel.german.model.GroupPushInfo
import com.renrorel.german.model.ItemStatus
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.network.viewmodel.SettingViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import java.lang.reflect.InvocationTargetException

/**
 * 推送设置
 */
class PushSettingsActivity : AppBaseActivity() {

    /**
     * Holds the result of clearFloatAudio. It is set in onCreate before the first fetch and
     * refreshed in onResume; while false, every group switch is shown disabled and unchecked, and
     * no new change listener is attached.
     */
    private var notificationsEnabled = false

    companion object {
        /**
         * startActivity PushSettingsActivity
         */
        fun launch(activity: Activity?, identifier: String = "") {
            // The identifier extra is always written, with an empty default, and is read lazily by
            // the identifier property below.
            val intent = Intent(activity, PushSettingsActivity::class.java)
            intent.putExtra("identifier", identifier)
            activity?.startActivity(intent)
            // The enter animation here pairs with the reverse animation in finish.
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * Binds the String items of the list, which are the section titles added in
         * getPushSettings.
         */
        class TitleViewHolder(view: View) : MoreViewHolder<String>(view) {
            override fun bindData(data: String, payloads: List<Any>) {
                itemView.findViewById<AppCompatTextView>(R.id.title).text = data
            }
        }

        /**
         * Binds the Int item added as a separator before the second section; the row is only its
         * layout, so bindData has nothing to set.
         */
        class LineViewHolder(view: View) : MoreViewHolder<Int>(view) {
            override fun bindData(position: Int, payloads: List<Any>) {
            }
        }

        /**
         * Binds the single Boolean item, which getPushSettings puts first only when notifications
         * are off.
         */
        class DisabledViewHolder(view: View) : MoreViewHolder<Boolean>(view) {
            override fun bindData(boolean: Boolean, payloads: List<Any>) {
            }

            init {
                // The click handler is set once when the holder is created, and it only acts when
                // the row is hosted by PushSettingsActivity.
                view.setOnClickListener {
                    val activity = view.context
                    if (activity is PushSettingsActivity) {
                        activity.openSystemSettings()
                    }
                }
            }

        }

        /**
         * Binds GroupPushInfo rows. A stateIdle row is a per-space switch saved through
         * CoterieViewModel; the other types are global switches saved through SettingViewModel,
         * where stateSuccess is reply, stateError is like and anything else is mentioned.
         */
        class GroupViewHolder(view: View) : MoreViewHolder<GroupPushInfo>(view) {
            /**
             * The ViewModel is scoped to the host activity, so the view's context must be an
             * AppCompatActivity when this is first read.
             */
            private val coterieViewModel by lazy {
                ViewModelProvider(view.context as AppCompatActivity).get(
                    CoterieViewModel::class.java
                )
            }

            /**
             * Avoid the onCheckedChangeListener callback to modify data error
             */
            private var haveInterceptListener = true

            /**
             * The flag is false while the bind sets the checked state. If a recycled view still
             * holds an earlier listener, that listener consumes the change by only restyling,
             * resetting the flag and returning without a request.
             */
            override fun bindData(data: GroupPushInfo, payloads: List<Any>) {
                // The checked tint is the cached space's theme color, or colorAccent when no space
                // is cached or it has no theme color.
                val coterieCache = SingleCoterieCache.instance.getCoterie(data.spaceIdentifier ?: "")
                val allowThemeColor: Int = coterieCache?.space?.theme_color?.color() ?: color(R.color.colorAccent)
                // Applies the enabled state, checked state, alpha and tint together. For example,
                // (switch, false, true) gives a disabled switch at 0.5 alpha that is checked and
                // tinted in the theme color.
                val updateSwitchStatus: (SwitchCompat, Boolean, Boolean) -> Unit = { switch, enable, isChecked ->
                    if (switch.isEnabled != enable) {
                        switch.isEnabled = enable
                    }
                    if (switch.isChecked != isChecked) {
                        switch.isChecked = isChecked
                    }
                    if (enable) {
                        switch.alpha = 1f
                    } else {
                        switch.alpha = 0.5f
                    }
                    if (isChecked) {
                        switch.tintSwitch(
                            allowThemeColor,
                            false
                        )
                    } else {
                        switch
                            .tintSwitch(MyApp.instance.color(R.color.color_F6F6F6), false)
                    }
                }

                itemView.context.let {
                    if (it is PushSettingsActivity) {
                        val activity = it
                        // This must come before any isChecked write in this bind so that listener
                        // callbacks from those writes are consumed.
                        haveInterceptListener = false
                        // This is a per-space row. The global rows in the else branch carry the
                        // space identifier only when isFeatureEnabled is true.
                        if (data.type == ItemStatus.stateIdle) {
                            val identifier = data.spaceIdentifier
                            itemView.findViewById<AppCompatTextView>(R.id.group_name).text =
                                data.spaceName
                            updateSwitchStatus(
                                itemView.findViewById<SwitchCompat>(
                                    R.id.group_switch
                                ), activity.notificationsEnabled,
                                if (activity.notificationsEnabled) {
                                    data.push
                                } else false
                            )
                            // While notifications are off, the switch stays disabled and
                            // unchecked, and no listener is installed for this bind.
                            if (activity.notificationsEnabled) {
                                itemView.findViewById<SwitchCompat>(R.id.group_switch)
                                    .setOnCheckedChangeListener { _, isChecked ->
                                        if (!haveInterceptListener) {
                                            updateSwitchStatus(
                                                itemView.findViewById(R.id.group_switch),
                                                activity.notificationsEnabled,
                                                if (activity.notificationsEnabled) {
                                                    isChecked
                                                } else false
                                            )
                                            haveInterceptListener = true
                                            return@setOnCheckedChangeListener
                                        }
                                        // Disables the switch while the request is in flight, so
                                        // no second toggle can start before a callback arrives.
                                        updateSwitchStatus(
                                            itemView.findViewById(R.id.group_switch),
                                            false,
                                            if (activity.notificationsEnabled) {
                                                isChecked
                                            } else false
                                        )
                                        // The first lambda runs on success and the second on
                                        // failure. On success the new value is stored in
                                        // data.push, so a later rebind shows it.
                                        coterieViewModel.updateCoterieField(
                                            identifier.orEmpty(),
                                            "notice",
                                            isChecked.toString(),
                                            {
                                                data.push = isChecked
                                                updateSwitchStatus(
                                                    itemView.findViewById(R.id.group_switch),
                                                    activity.notificationsEnabled,
                                                    if (activity.notificationsEnabled) {
                                                        isChecked
                                                    } else false
                                                )
                                            },
                                            {
                                                // The flag is cleared before the revert so that the
                                                // listener call caused by unchecking or rechecking
                                                // only restyles the switch and sends no request.
                                                haveInterceptListener = false
                                                updateSwitchStatus(
                                                    itemView.findViewById(R.id.group_switch),
                                                    activity.notificationsEnabled,
                                                    activity.notificationsEnabled && !isChecked
                                                )
                                            })
                                    }
                            }
                        } else {
                            // Sets the switch from the matching typeInfo field and picks the
                            // label. For example, stateError shows the like label and
                            // typeInfo.like.
                            itemView.findViewById<AppCompatTextView>(R.id.group_name).text =
                                itemView.context.string(
                                    if (data.type == ItemStatus.stateSuccess) {
                                        itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked =
                                            data.typeInfo?.reply ?: true
                                        R.string.reply
                                    } else if (data.type == ItemStatus.stateError) {
                                        itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked =
                                            data.typeInfo?.like ?: true
                                        R.string.like
                                    } else {
                                        itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked =
                                            data.typeInfo?.mention ?: true
                                        R.string.mentioned
                                    }
                                )
                            // Created per bind and resolved only when a request is first sent. It
                            // is scoped to the host activity like the activity's own
                            // settingViewModel.
                            val settingViewModel = lazy {
                                ViewModelProvider(activity).get(
                                    SettingViewModel::class.java
                                )
                            }
                            updateSwitchStatus(
                                itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                activity.notificationsEnabled,
                                if (activity.notificationsEnabled) {
                                    itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked
                                } else false
                            )
                            if (activity.notificationsEnabled) {
                                itemView.findViewById<SwitchCompat>(R.id.group_switch)
                                    .setOnCheckedChangeListener { _, isChecked ->
                                        updateSwitchStatus(
                                            itemView.findViewById(R.id.group_switch),
                                            activity.notificationsEnabled,
                                            if (activity.notificationsEnabled) {
                                                isChecked
                                            } else false
                                        )
                                        // Unlike the per-space listener, this one restyles first
                                        // and then checks the flag, so a programmatic change is
                                        // styled and then dropped before a request is made.
                                        if (!haveInterceptListener) {
                                            haveInterceptListener = true
                                            return@setOnCheckedChangeListener
                                        }
                                        updateSwitchStatus(
                                            itemView.findViewById(R.id.group_switch),
                                            false,
                                            if (activity.notificationsEnabled) {
                                                isChecked
                                            } else false
                                        )
                                        // The row's ItemStatus is passed as the setting kind, and
                                        // the two lambdas handle success and failure.
                                        settingViewModel.value.updateGlobalPushSetting(
                                            data.type,
                                            isChecked,
                                            {
                                                // Stores the new value in the same typeInfo field
                                                // that was read in the label selection above.
                                                if (data.type == ItemStatus.stateSuccess) {
                                                    data.typeInfo?.reply = isChecked
                                                } else if (data.type == ItemStatus.stateError) {
                                                    data.typeInfo?.like = isChecked
                                                } else {
                                                    data.typeInfo?.mention = isChecked
                                                }
                                                updateSwitchStatus(
                                                    itemView.findViewById(R.id.group_switch),
                                                    activity.notificationsEnabled,
                                                    if (activity.notificationsEnabled) {
                                                        isChecked
                                                    } else false
                                                )
                                            },
                                            {
                                                haveInterceptListener = false
                                                // Setting the opposite state fires the listener once
                                                // more; because the flag is false, that call only
                                                // restyles and sends no request.
                                                itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked = !isChecked
                                                updateSwitchStatus(
                                                    itemView.findViewById(R.id.group_switch),
                                                    activity.notificationsEnabled,
                                                    activity.notificationsEnabled && !isChecked
                                                )
                                            }
                                        )
                                    }
                            }
                        }
                        // Re-arms the flag after binding, so the next change is treated as a user
                        // toggle.
                        haveInterceptListener = true
                    }
                }
            }
        }
    }

    /**
     * The list mixes a Boolean, Strings, an Int, GroupPushInfo and SettingItemSwitch items,
     * matched by data type to the holders registered in onCreate.
     */
    private val adapter = MoreAdapter()

    private val settingViewModel by lazy {
        ViewModelProvider(this).get(SettingViewModel::class.java)
    }

    /**
     * Resolved on first use from the extra that launch writes.
     */
    private val identifier by lazy {
        this.intent.getStringExtra("identifier")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_settings)
        // Must run before getPushSettings, because both the list contents and every group row
        // depend on this value.
        notificationsEnabled = clearFloatAudio()
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(this.getSvgDrawable(R.drawable.svg_back))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = this.string(R.string.push_settings)
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(toolbarScrollListener())

        adapter.apply {
            register(RegisterItem(R.layout.layout_push_settings_push_title, TitleViewHolder::class.java))
            register(RegisterItem(R.layout.layout_push_settings_push_group, GroupViewHolder::class.java))
            register(RegisterItem(R.layout.layout_push_settings_push_line, LineViewHolder::class.java))
            register(RegisterItem(R.layout.layout_push_settings_push_disabled, DisabledViewHolder::class.java))
            // The identifier is injected into the coterie switch holder so it knows which space it
            // edits.
            register(RegisterItem(R.layout.layout_coterie_setting_switch, CoterieSettingSwitchHolder::class.java, injectValue = mapOf("identifier" to identifier)))
        }.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        getPushSettings()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun getPushSettings() {
        // Each successful fetch rebuilds the whole list, so calling this again after a permission
        // change replaces the old rows.
        settingViewModel.fetchPushSetting({
            adapter.list.clear()
            // Puts the disabled banner first; tapping it opens the system settings.
            if (!notificationsEnabled) {
                adapter.list.run {
                    add(true)
                }
            }
            // Adds three rows that share the same typeInfo object. They are typed stateLoading,
            // stateSuccess and stateError, and GroupViewHolder binds them as mentioned, reply and
            // like.
            it.user_interact_push?.let { push ->
                adapter.list.run {
                    add(string(this@PushSettingsActivity, R.string.interactive_notice))
                    add(GroupPushInfo().apply {
                        typeInfo = push
                        if (isFeatureEnabled()) {
                            spaceIdentifier = identifier
                        }
                        type = ItemStatus.stateLoading
                    })
                    add(GroupPushInfo().apply {
                        typeInfo = push
                        if (isFeatureEnabled()) {
                            spaceIdentifier = identifier
                        }
                        type = ItemStatus.stateSuccess
                    })
                    add(GroupPushInfo().apply {
                        typeInfo = push
                        if (isFeatureEnabled()) {
                            spaceIdentifier = identifier
                        }
                        type = ItemStatus.stateError
                    })
                }
            }
            // Adds a separator and then either a single switch for this space or the server's
            // topic list, depending on isFeatureEnabled.
            it.space_topics_push?.let { other ->
                adapter.list.run {
                    add(0)
                    if (isFeatureEnabled()) {
                        add(string(this@PushSettingsActivity, R.string.other_notice))
                        // If the space is not in SingleCoterieCache, this section shows only its
                        // title.
                        SingleCoterieCache.instance.getCoterie(identifier)?.me?.let { me ->
                            add(
                            SettingItemSwitch(
                                getString(R.string.space_new_notify),
                                me.notice
                            ))
                        }
                    } else {
                        add(string(this@PushSettingsActivity, R.string.topics_in_coterie_notice))
                        // These elements are added as they are and are bound by whichever
                        // registered holder matches their type.
                        addAll(other)
                    }
                }
            }
            // Rebinds every row at once, since the list was cleared and rebuilt.
            adapter.notifyDataSetChanged()
        })
    }

    /**
     * Returns true only when the app-ops mode for posting notifications equals 0, which is
     * AppOpsManager.MODE_ALLOWED.
     */
    private fun clearFloatAudio(): Boolean {
        val mAppOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = applicationInfo
        val pkg = applicationContext.packageName
        val uid = appInfo.uid
        var canOp = false
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            // checkOpNoThrow with integer op codes and the OP_POST_NOTIFICATION constant are not
            // public API, so both are looked up by name.
            val checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                Integer.TYPE, Integer.TYPE, String::class.java
            )
            val opPostNotificationValue = appOpsClass
                .getDeclaredField("OP_POST_NOTIFICATION")
                .get(Int::class.java) as Int
            canOp = checkOpNoThrowMethod.invoke(
                mAppOps, opPostNotificationValue, uid,
                pkg
            ) as Int == 0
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

        // If any of the five caught reflection exceptions is thrown, canOp stays false, and the
        // screen shows notifications as disabled.
        return canOp
    }

    override fun onResume() {
        super.onResume()
        // Catches a permission change made in system settings. The list is fetched again only when
        // the value changed, so an ordinary resume causes no refetch.
        val nowEnabled = clearFloatAudio()
        if (nowEnabled != notificationsEnabled) {
            notificationsEnabled = nowEnabled
            getPushSettings()
        }
    }

    private fun openSystemSettings() {
        // Opens the main system Settings screen, not the app's notification page.
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the transition that launch starts with.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

}

/** Lifts the toolbar off the list once the list is scrolled away from its top. */
private fun PushSettingsActivity.toolbarScrollListener() = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The elevation is given in pixels, so 2dp is scaled by density; at density 3.0 the
        // toolbar gets 6px, and it returns to 0 at the top of the list.
        findViewById<Toolbar>(R.id.toolbar).elevation =
            if (recyclerView.canScrollVertically(-1)) 2 * resources.displayMetrics.density else 0f
    }
}
