/*
 * Shows one join request for a group chat, passed in through the navigation arguments, and lets
 * the user approve or ignore it. The applicant's text, request time and avatar are filled from the
 * item, and the approve button is moved down further when the request carries a message. A click
 * sends the chosen status through the activity-scoped view model. The buttons change only when a
 * verifyRequest reply with this item's id arrives: the new status is written back into the item
 * and updateButtons redraws them.
 */
package com.renrorel.german.ui.notify

import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color as getColor
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantItem
import com.bumptech.glide.Glide as GlideApp
import kotlinx.android.synthetic.main.fragment_apply_group_chat.*
import com.werb.glideman.CircleTransformation

class ApplyGroupChatFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so coteries and verifyRequest are the same instances seen by other
     * fragments of that activity.
     */
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    /**
     * Read from the fragment arguments on first use; fromBundle throws if the item is missing.
     */
    private val args by navArgs<ApplyGroupChatFragmentArgs>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apply_group_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().applyStatusBarPadding(appbar)
        val iconTintFilter = requireContext().getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.navigationIcon = iconTintFilter
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        midTitle.text = getResString(R.string.apply_detail)

        //设置申请信息
        val assistantItem = args.chatAssistantItem
        // The format string takes the applicant's nickname first and the chat name second, in that
        // order.
        tvApplyInfo.text = String.format(
            getResString(R.string.join_apply_detail_info),
            assistantItem.nickname,
            assistantItem.chat_name
        )

        //设置申请时间
        tvApplyTime.text = TimeFormatUtils.formatChatTime(assistantItem.create_time.toDouble())

        //设置头像
        GlideApp.with(applyUserAvatar)
            .applyDefaultRequestOptions(
                RequestOptions()
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .error(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
            )
            .load(assistantItem.avatar_url)
            .into(applyUserAvatar)


        // With no message the description is gone and the approve button sits 88dp below; with one
        // it leaves 137dp for the scrolling box. If the params are not margin params, the safe
        // cast yields null and the margin stays as it is.
        if (assistantItem.info.isNullOrEmpty()) {
            tvApplyDesc.setVisibleOrGone(false)
            val marginLayoutParam = tvAgreeApply.layoutParams as? ViewGroup.MarginLayoutParams
            marginLayoutParam?.topMargin = 88f.dp2px
        } else {
            tvApplyDesc.setVisibleOrGone(true)
            // Lets a long message scroll inside the view's own bounds.
            tvApplyDesc.movementMethod = ScrollingMovementMethod.getInstance()
            tvApplyDesc.text = assistantItem.info
            tvApplyDesc.background =
                requireContext().createGradientDrawable(6f.dp2pxFloat, getColor(R.color.colorWindowGreyBg)
                )
            val marginLayoutParam = tvAgreeApply.layoutParams as? ViewGroup.MarginLayoutParams
            marginLayoutParam?.topMargin = 137f.dp2px
        }

        // The layers draw in array order: a filled green rounded shape first, then a transparent
        // shape with a 1dp translucent black stroke over it, both with 10dp corners.
        val backGround = requireContext().createGradientDrawable(10f.dp2pxFloat, getColor(R.color.color_00C48E))
        val stroke = requireContext().createGradientDrawable(10f.dp2pxFloat, 1f.dp2px,
            getColor(R.color.black_alpha_7), Color.TRANSPARENT
        )

        tvAgreeApply.background = LayerDrawable(arrayOf(backGround, stroke))
        tvAgreeApply.text = getResString(R.string.join_space_apply)

        // Runs after the default background and label are set, so an item that is already approved
        // replaces them at once; called earlier, it would be overwritten.
        updateButtons(assistantItem)

        tvAgreeApply.setOnClickListener {
            // Nothing is sent when the item is already approved, or when coteries has no value or
            // no identifier.
            if (assistantItem.apply_status != 1) {
                newHomeViewModel.coteries.value?.identifier?.let {
                    newHomeViewModel.applyGroupChat(
                        it,
                        assistantItem.id,
                        1
                    )
                }
            }
        }

        tvIgnoreApply.setOnClickListener {
            // Same guard for ignoring: status 2 is not sent again, and nothing is sent without a
            // coterie identifier.
            if (assistantItem.apply_status != 2) {
                newHomeViewModel.coteries.value?.identifier?.let {
                    newHomeViewModel.applyGroupChat(
                        it,
                        assistantItem.id,
                        2
                    )
                }
            }
        }

        // The stream is shared, so replies for other requests are filtered out by id. The observer
        // is tied to the view's lifecycle, so it stops when the view is destroyed.
        newHomeViewModel.verifyRequest.observe(viewLifecycleOwner, Observer {
            if (assistantItem.id == it.chat_assistant_id) {
                assistantItem.apply_status = it.apply_status
                updateButtons(assistantItem)
            }
        })
    }

    /**
     * 更改按钮状态
     * apply_status: 1 approved, 2 ignored
     */
    private fun updateButtons(assistantItem: ChatAssistantItem) {
        // Status 1 makes the ignore button invisible, which keeps its space, and turns the approve
        // button grey with 6dp corners. Statuses 0 and 2 change only the ignore label; for
        // example, 2 shows the ignored text and leaves the approve button green. Any other value
        // leaves every view unchanged.
        when (assistantItem.apply_status) {
            1 -> {
                tvIgnoreApply.visibility = View.INVISIBLE
                tvAgreeApply.text = getResString(R.string.join_space_approved)
                tvAgreeApply.setTextColor(getColor(R.color.colorAssistText))
                tvAgreeApply.background =
                    requireContext().createGradientDrawable(6f.dp2pxFloat, getColor(R.color.color_F5F5F5)
                    )
            }
            0 -> {
                tvIgnoreApply.text = getResString(R.string.ingore_this_apply)
            }
            2 -> {
                tvIgnoreApply.text = getResString(R.string.join_space_ignored)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
