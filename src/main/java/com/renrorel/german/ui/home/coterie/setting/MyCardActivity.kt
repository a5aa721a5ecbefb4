/*
 * Shows the user's own card in one coterie: nickname and round avatar from the cached entry's me
 * field, with taps leading to the name and avatar editors. onPageStarted does all the filling and
 * wiring and runs again on each UserInfoHolder event, so edits written to the cache elsewhere
 * appear here without restarting the screen.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyCardActivity : AppBaseActivity() {
    /**
     * A missing extra yields an empty identifier, which is passed to the cache lookup as is.
     */
    private val identifier: String by lazy { intent?.run { getStringExtra(KeyConstants.ExtraKeys.identifierKey()) } ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_my_card)

        onPageStarted()

    }

    /**
     * Calling it again overwrites the title, texts, image and listeners, because
     * setOnClickListener replaces the old handler, so event refreshes add no duplicate handlers.
     */
    private fun onPageStarted() {
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = string(R.string.me_card)
        findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { finish() }
        val user = SingleCoterieCache.join(identifier)?.me
        // With no cached me entry the toolbar still works, but the card keeps its layout defaults
        // and the rows do nothing.
        if (user != null) {
            val nicknameView = findViewById<EmojiAppCompatTextView>(ViewIds.nickname)
            nicknameView.text = user.nickname
            val headImgUrl = findViewById<AppCompatImageView>(ViewIds.avatar)
            // Loads the avatar URL plus a resize suffix computed from the avatar view, showing the
            // default head image while loading and cropping to a circle.
            GlideLoader.with(this@MyCardActivity)
                    .load("${user.avatar?.url}".plus(ImageUrlUtils.ossResizeSuffixForView(headImgUrl)))
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(headImgUrl)
            //用户名编辑
            findViewById<LinearLayout>(ViewIds.nicknameLayout).setOnClickListener {
                CoterieMeNameActivity.start(this, identifier)
            }
            findViewById<LinearLayout>(ViewIds.avatarLayout).setOnClickListener {
                CoterieMeAvatarActivity.start(this, identifier)
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        /**
         * Returns the companion itself, so launcher.start is the same call as start.
         */
        val launcher: Companion get() = this

        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, MyCardActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: UserInfoHolder) {
        // The event is only logged; the refresh reads the cache by this screen's identifier.
        Log.d("MyEventBus", javaClass.name + " SpaceMeUpdateEvent " + event)
        onPageStarted()
    }
}
