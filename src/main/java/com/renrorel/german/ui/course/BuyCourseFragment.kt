/*
 * Course purchase page that shows the course passed in navigation arguments and pays for it with
 * Alipay. When the confirm button is tapped, JoinCourseViewModel requests payment info for the
 * identifier and course id. Its callback hands the returned Alipay order string to startAliPay,
 * which wraps it with the activity and a PayCallback and passes it to PayDispatcher. The payment
 * result then decides whether the host activity is finished. If a coterie with a theme color is
 * cached for the identifier, the check icon, button and price are tinted with that color.
 */
package com.renrorel.german.ui.course

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.AliPayWarpper
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.pay.PayCallback
import com.renrorel.german.proxy.pay.PayDispatcher
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.course.viewModel.JoinCourseViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import kotlinx.android.synthetic.main.fragment_buy_course.*
import java.lang.ref.WeakReference

/**
 * 课程购买页
 */

class BuyCourseFragment : AppBaseFragment() {

    /**
     * Supplies both the course shown on the page and the identifier used for the coterie lookup
     * and the payment request.
     */
    private val args: BuyCourseFragmentArgs by navArgs()

    /**
     * Created on first access, which is the first tap on the confirm button, and scoped to this
     * fragment.
     */
    private val joinCourseViewModel by lazy {
        ViewModelProvider(this).get(JoinCourseViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_buy_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }
        midTitle.text = string(R.string.buy_course)
        val course = args.course
        // The resize suffix is worked out from the courseImage view and appended to the cover URL,
        // so the requested image matches that view.
        val params = ImageUrlUtils.ossResizeSuffixForView(courseImage)
        GlideLoader.with(this).load(course.courseCoverUrl + params)
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(
                CenterCrop(),
                RoundTransformation(2f.dp2pxFloat())
            )
            .into(courseImage)
        courseTitle.text = course.courseTitle
        courseDesc.text = course.intro
        price.setPrice(course.priceRmb)

        // Set before the coterie lookup, because the early returns below would otherwise leave the
        // button without a handler.
        confirmPay.setOnClickListener(PayClickListener(this))

        // Without a cached coterie or theme color, the page keeps its default styling and the rest
        // of this method is skipped.
        val coterie = SingleCoterieCache.instance.getCoterie(args.identifier) ?: return
        val coterieColor = coterie.space?.theme_color ?: return

        val drawable: Drawable =
            requireActivity().getSvgDrawable(
                R.drawable.svg_goods_select
            )
        // SRC_IN keeps the icon's shape and replaces its colour with the theme colour.
        drawable.setColorFilter(coterieColor.color(), PorterDuff.Mode.SRC_IN)
        aliCheck.setImageDrawable(drawable)
        confirmPay.background = context!!.createGradientDrawable(
            24f.dp2pxFloat(),
            coterieColor.color()
        )
        price.setAccentColor(coterieColor.color())
    }

    /**
     * Holds the fragment in a field so it can reach the private args, view model and startAliPay.
     */
    private class PayClickListener(private val fragment: BuyCourseFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.joinCourseViewModel.requestPayInfo(
                fragment.args.identifier,
                fragment.args.course.id
            ) {

                // The host activity must be an AppCompatActivity, otherwise this cast throws.
                fragment.startAliPay(
                    fragment.requireActivity() as AppCompatActivity, it.aliOrder
                )
            }
        }
    }

    private fun startAliPay(activity: AppCompatActivity, aliOrder: String) {
        val aliPayWarpper =
            AliPayWarpper(
                WeakReference(activity),
                aliOrder,
                object : PayCallback {
                    override fun onSuccess() {
                        ToastUtils.show(string(R.string.course_pay_success))
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }

                    // Nothing happens here, so the page stays open while the payment is still
                    // processing.
                    override fun onProcessing() {
                    }

                    // Like onSuccess, this sets RESULT_OK and finishes the activity; only the
                    // toast text differs.
                    override fun onError(errorCode: Int) {
                        ToastUtils.show(string(R.string.course_pay_failed))
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }

                    // A cancelled payment only shows a notice and leaves the page open, so the
                    // user can tap confirm again.
                    override fun onCancel() {
                        ToastUtils.showInfo(string(R.string.pay_cancel))
                    }
                }
            )
        PayDispatcher.pay(aliPayWarpper)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
