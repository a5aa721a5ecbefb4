/*
 * Shows an existing account, passed in through navigation arguments, and lets the user confirm
 * rebinding to it. onViewCreated styles the toolbar, rebind button and info panel, routes both
 * close and go-back to the activity's back handling, then calls bindInfo to fill the views from
 * the argument's user info. The rebind button opens a confirmation dialog. Confirming calls
 * changeBind on the view model with the argument's token, and its callback sets the activity
 * result to OK and finishes the activity.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.login.typeString
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.fragment_exist_account_info.*
import com.werb.glideman.CircleTransformation

class ExistAccountInfoFragment : Fragment() {

    /**
     * Created lazily on first access, which happens only when the user confirms in the dialog, and
     * scoped to this fragment rather than the activity.
     */
    private val loginViewModel: LoginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    private val args: ExistAccountInfoFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_exist_account_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.apply {
            setNavigationIcon(R.drawable.svg_browser_close)
            setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        midTitle.text = string(R.string.account_msg)
        // Both gradient stops use the same accent color, so the button gets a solid accent fill
        // with 10dp rounded corners.
        confirmReBind.background =
            requireActivity().createGradientDrawable(
                radius = 10f.dp2pxFloat(),
                colors = intArrayOf(
                    color(requireActivity(), R.color.colorAccent),
                    color(requireActivity(), R.color.colorAccent)
                ),
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
            )
        // The info panel is a rounded rectangle with a 1dp outline in the line color over the
        // window background color.
        llInfo.background = requireActivity().createGradientDrawable(
            radius = 8f.dp2pxFloat(),
            strokeWidth = 1f.dp2px(),
            strokeColor = color(requireActivity(), R.color.colorLineBg),
            color = color(requireActivity(), R.color.colorWindowBg)
        )

        confirmReBind.setOnClickListener(RebindClickListener())
        goBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
        bindInfo()

    }

    private fun bindInfo() {
        // When userInfo is null nothing is bound, so every view keeps its layout defaults,
        // including the rebind button's text.
        args.existAccountInfo.userInfo?.let {
            GlideLoader.with(requireActivity())
                .load(it.avatar?.url.orEmpty() + ImageUrlUtils.ossResizeSuffixForView(avatar))
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .error(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)

            tvAlreadyBind.text = String.format(
                string(R.string.exist_account_alreadyBind),
                args.existAccountInfo.typeString()
            )

            nickname.text = it.nickname
            // registrationTime is multiplied by 1000, treating it as seconds and converting to
            // milliseconds, for example 1,000 s becomes 1,000,000 ms before formatting.
            createTime.text = String.format(
                string(R.string.exist_account_createTime),
                TimeFormatUtils.formatYmd(it.registrationTime * 1000L)
            )

            // The WeChat row is hidden when the nickname is null or empty; its text is still
            // assigned either way.
            wxAccountName.setVisible(!it.wechatNickname.isNullOrEmpty())
            wxAccountName.text = it.wechatNickname
            // The phone row is hidden only based on the phone number, and its text combines the
            // country code and number with a space.
            mobile.setVisible(!it.phoneNumber.isNullOrEmpty())
            mobile.text = "${it.countryCode} ${it.phoneNumber}"
            createUvwCount.text = it.createdSpacesCount.toString()
            joinUvwCount.text = it.joinedSpacesCount.toString()
            publishContentCount.text = it.topicsCount.toString()
            uvwBiCount.text = it.balance

            confirmReBind.text = args.existAccountInfo.confirmText

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Declared inner so it can read this fragment's args, view model and child fragment manager.
     */
    private inner class RebindClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            args.existAccountInfo.userInfo?.let {
                // Without a token the click returns early and no dialog is shown.
                val token = args.existAccountInfo.token ?: return
                val fm = childFragmentManager
                // The dialog is attached to the child fragment manager, so it is tied to this
                // fragment's lifecycle.
                AskDialog.newInstance().apply {
                    title = args.existAccountInfo.dialogTitle
                    message = args.existAccountInfo.dialogMessage
                    sureClick(string(R.string.confirm)) {
                        loginViewModel.changeBind(token) {
                            // The explicit label is needed because inside apply the receiver is
                            // the dialog, not the fragment.
                            this@ExistAccountInfoFragment.requireActivity().apply {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                    }
                    show(
                        fm, AskDialog::class.java.simpleName
                    )
                }
            }
        }
    }
}
