/*
 * Shows an empty-state page under the me title, with a message and login button that follow the
 * login state. Once the activity is created, it adjusts the app bar's top margin for the status
 * bar, sets the empty icon and calls updateLoginState. The same method runs again when a
 * LoginSuccessEvent arrives on the main thread. The page then switches to its logged-in text and
 * hides the button without being rebuilt.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.german.utils.setOnLoginClickListener
import kotlinx.android.synthetic.main.fragment_im_none.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingNoneFragment : AppBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_im_none, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().applyStatusBarMarginTop(appbar)

        titleText.text = string(R.string.me)

        ivEmptyIcon.background = requireActivity().getMipmapDrawable(R.drawable.svg_home_empty)
        updateLoginState()
    }

    private fun updateLoginState() {
        // Picks the message again on every call, so a later login replaces the text shown while
        // logged out.
        tvEmptyText.text = if (isLoggedIn()) {
            string(R.string.uvw_not_joined)
        } else {
            string(R.string.after_login_can_look)
        }
        login.setVisible(!isLoggedIn())
        // Passes an empty callback, so a click runs nothing here beyond what the extension itself
        // does.
        login.setOnLoginClickListener {  }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccess(event: LoginSuccessEvent) {
        updateLoginState()
    }

    override fun getRegisterType() = Register.CD

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
