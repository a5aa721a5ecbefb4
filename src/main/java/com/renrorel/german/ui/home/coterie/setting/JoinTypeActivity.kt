/*
 * Lets a member see, and an admin change, how new members join the coterie named by the identifier
 * extra. Every read and write goes through the shared entry SingleCoterieCache.join(identifier),
 * so the screen shows what that entry holds and writes the chosen kind back into it. onCreate
 * tints the check marks, wires the rows and fills the description from new_join_mode, then locks
 * rows for non-admins or blocked spaces. Later changes arrive as main-thread EventBus events or
 * activity results, and every exit goes through finish so the slide-out plays.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.PermissionListResponse
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.UserRole
import com.renrorel.german.proxy.startBindWx
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.logErrorDefaultTag
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class JoinTypeActivity : AppBaseActivity() {
    /**
     * Lazy so the intent is read on first use inside onCreate; a missing extra gives an empty
     * identifier, which is passed to the cache lookup as is.
     */
    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.ExtraKeys.identifierKey()) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_type)
        onPageFinished()
        val cacheR = SingleCoterieCache.join(identifier)
        // The space theme color wins; if the entry, space or theme color is null, the app accent
        // color is used.
        val checkMarkColor: Int = cacheR?.space?.theme_color?.color() ?: this.color(R.color.colorAccent)
        // 选中状态下的颜色
        val imageViewFree = findViewById<AppCompatImageView>(ViewIds.checkMarkFree)
        imageViewFree.setColorFilter(checkMarkColor)
        val imageViewPay = findViewById<AppCompatImageView>(ViewIds.checkMarkPay)
        imageViewPay.setColorFilter(checkMarkColor)
        // 自由加入

        findViewById<LinearLayout>(ViewIds.linear_free).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.checkMarkPay).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkMarkFree).visibility = View.VISIBLE
            val cacheS = SingleCoterieCache.join(identifier)
            // Only the cached space object changes here and nothing is sent; with no cache entry
            // the tap just moves the check mark.
            cacheS?.space?.kind = KindMode.free.name
        }
        // 付费加入
        findViewById<LinearLayout>(ViewIds.linear_payment).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.checkMarkPay).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkMarkFree).visibility = View.INVISIBLE

            // Paid joining needs a WeChat login: without "wechat" among the login methods the bind
            // flow starts instead of JoinWayActivity. With no session user or no login methods,
            // only the check mark moves.
            SessionStore.user?.login_methods?.let {
                if (!it.contains("wechat")) {
                    startBindWx(bindWx = true)
                } else {
                    JoinWayActivity.start(this, identifier, true)
                }
            }
        }
        // 权限设置
        findViewById<LinearLayout>(ViewIds.linear_permission).setOnClickListener {
            CoterieJoinAuditActivity.start(this, identifier)

        }

        // Maps the stored join mode to its description; a null or unknown mode leaves the layout's
        // default text.
        val joinType = SingleCoterieCache.join(identifier)?.space?.new_join_mode
        if (joinType != null) {
            if (joinType == JoinMode.free.name) {
                findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.no_check)
            } else if (joinType == JoinMode.permission.name) {
                findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.check)
            } else if (joinType == JoinMode.question.name) {
                findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.check_with_question)
            } else if (joinType == JoinMode.nobody.name) {
                findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.new_cant_join)
            }
        }

        // 非管理员不能修改加入方式
        val isAdmin = SingleCoterieCache.join(identifier)?.me?.role == UserRole.admin
        // Non-admins get disabled rows and no arrow icons, so the rows stop looking tappable.
        if (!isAdmin) {
            findViewById<LinearLayout>(ViewIds.linear_free).isEnabled = false
            findViewById<LinearLayout>(ViewIds.linear_payment).isEnabled = false
            findViewById<LinearLayout>(ViewIds.linear_permission).isEnabled = false
            findViewById<AppCompatImageView>(ViewIds.permission_right).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.payment_right).visibility = View.INVISIBLE
        }

        val blocked = SingleCoterieCache.join(identifier)?.space?.blocked
        // A blocked space disables the same rows for everyone, admins included, but leaves the
        // arrows visible.
        if (blocked == true) {
            findViewById<LinearLayout>(ViewIds.linear_free).isEnabled = false
            findViewById<LinearLayout>(ViewIds.linear_payment).isEnabled = false
            findViewById<LinearLayout>(ViewIds.linear_permission).isEnabled = false
        }
        // Runs last and unconditionally, so the free and paid rows and textDes stay hidden
        // whatever the role or mode; only the permission row remains on screen.
        findViewById<View>(R.id.linear_free).setVisible(false)
        findViewById<View>(R.id.linear_payment).setVisible(false)
        findViewById<View>(R.id.textDes).setVisible(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes are checked independently and only for RESULT_OK; a cancelled child
        // leaves this screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.finishSetting()) {
                // Passes the success back to the caller before closing, so a caller waiting on the
                // same code can close in turn.
                setResult(Activity.RESULT_OK)
                finish()
            }
            if (requestCode == payRequestCode) {
                // After the paid-join flow returns OK the marks go back to free; the cached kind
                // is not touched.
                findViewById<AppCompatImageView>(ViewIds.checkMarkPay).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkMarkFree).visibility = View.VISIBLE
            }
        }
    }

    private fun onPageFinished() {
        findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = string(R.string.setting_join_way)

    }

    /**
     * Any IdentifierEvent closes the screen; its contents are only logged, never compared with
     * this screen's identifier.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeToPayCoterieEvent(event: IdentifierEvent) {
        Log.d("MyEventBus", javaClass.name + " ChangeToPayCoterieEvent " + event)
        "ChangeToPayCoterieEvent and finish JoinType Activity".logErrorDefaultTag()
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", javaClass.name + " SpaceUpdateEvent " + event)
        // Reads the cache rather than the event, so the label follows whatever the cache holds
        // when the event arrives; an unknown mode leaves the text unchanged.
        val space = SingleCoterieCache.join(identifier)?.space
        val joinType = space?.new_join_mode
        if (joinType == JoinMode.free.name) {
            findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.no_check)
            space?.new_join_mode = JoinMode.free.name
        } else if (joinType == JoinMode.permission.name) {
            findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.check)
            space?.new_join_mode = JoinMode.permission.name
        } else if (joinType == JoinMode.question.name) {
            findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.check_with_question)
            space?.new_join_mode = JoinMode.question.name
        } else if (joinType == JoinMode.nobody.name) {
            findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = string(R.string.new_cant_join)
            space?.new_join_mode = JoinMode.nobody.name
        }
    }

    /**
     * Overridden so every close, whether from the toolbar, an event or a result, plays the
     * slide-right exit that mirrors the entry animation in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        val launcher: Companion get() = this

        private val payRequestCode = 124

        /**
         * Also stores the optional permission list under the "permissionList" key; startActivity
         * asks for no result, so the opener's onActivityResult gets nothing from this screen.
         */
        fun start(activity: Activity, identifier: String, permissionList: PermissionListResponse? = null) {
            val intent = Intent(activity, JoinTypeActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
            intent.putExtra("permissionList", permissionList)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * Same value as requestCode below; both expose the private 124 so outside code can use the
         * code whose OK result this screen handles.
         */
        fun getPayRequestCode() = payRequestCode
        /** The request code JoinWayActivity opens the paid-join flow with (this screen reads its result). */
        val requestCode: Int get() = payRequestCode
    }
}
