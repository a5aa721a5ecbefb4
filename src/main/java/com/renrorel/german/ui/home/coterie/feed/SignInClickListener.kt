/*
 * Handles taps on the sign-in control and ignores taps that come too fast. Expired members get a
 * renew toast and nothing else. A user who already signed in today is sent to the grades screen.
 * Otherwise a coterie sign-in request is sent for the user's id.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.isNotFastClick as canClick
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindTo
import com.renrorel.german.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ToastUtils
import kotlin.jvm.internal.Ref

class SignInClickListener(
    private val info: UserInfo,
    private val fragment: CoterieFragment,
    private val ref: Ref.IntRef,
    private val response: CoterieDetailResponse?
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (view.canClick()) {
            val me = response?.me
            // Comparing with true treats a null response or null member as not expired, so they go
            // on to the sign-in checks.
            if (me?.expired == true) {
                ToastUtils.show(string(R.string.try_after_renew_pay))
                return
            }
            if (info.today_sign_in) {
                fragment.requireActivity().let {
                    MyGradesActivity.start(
                        it,
                        fragment.identifier
                    )
                }
            } else {
                // Only the returned stream is bound to the fragment; the sign-in result is not
                // handled here.
                fragment.mSignInModel.coterieSignIn(fragment.identifier, info.id)
                    .bindTo(fragment)
            }
        }
    }
}
