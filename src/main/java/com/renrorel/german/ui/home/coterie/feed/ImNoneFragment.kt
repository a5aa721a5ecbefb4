/*
 * Shows the home message screen's empty state. Once the activity exists, it offsets the app bar
 * below the status bar and fills in the title and empty icon. It then calls initLogin, which
 * chooses the empty text and shows the login link according to the current login state. A
 * LoginSuccessEvent delivered through EventBus runs initLogin again, so the screen switches to the
 * logged-in text without being recreated.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.german.utils.setOnLoginClickListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class ImNoneFragment : AppBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_im_none, container, false)

    /**
     * requireView() is safe here because onActivityCreated runs after onCreateView has returned
     * the inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireActivity()
        val appbar = requireView().findViewById<AppBarLayout>(ViewIds.id.appbar)
        context.applyStatusBarMarginTop(appbar)
        val titleText = requireView().findViewById<EmojiAppCompatTextView>(ViewIds.id.titleText)
        titleText.text = string(R.string.home_message)
        val ivEmptyIcon = requireView().findViewById<AppCompatImageView>(ViewIds.id.ivEmptyIcon)
        ivEmptyIcon.background = context.getMipmapDrawable(R.drawable.svg_home_empty)

        initLogin()
    }

    private fun initLogin() {
        val tvEmptyText = requireView().findViewById<AppCompatTextView>(ViewIds.id.tvEmptyText)
        // Logged in shows the not-joined text; logged out shows the prompt that content appears
        // after login.
        tvEmptyText.text = string(if (isLoggedIn()) R.string.uvw_not_joined else R.string.after_login_can_look)
        // The login link is visible only while the user is logged out, and hidden again when
        // initLogin reruns after login.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.login).setVisibleIf(!isLoggedIn())
        requireView().findViewById<AppCompatTextView>(ViewIds.id.login).setOnLoginClickListener { }
    }

    /**
     * Delivered on the main thread, so initLogin may touch views; the fragment's view must still
     * exist when the event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccess(event: LoginSuccessEvent) {
        initLogin()
    }

    /**
     * Tells AppBaseFragment which registration kind this fragment uses.
     */
    override fun getRegisterType(): Register = Register.CD

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
