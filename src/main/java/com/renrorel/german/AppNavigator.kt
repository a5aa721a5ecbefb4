/*
 * Opens app screens by launching NavigationHostActivity, or NavigationHostWithSpinActivity for
 * lessons, with a NavGraph that pairs a navigation resource with a generated args bundle. Some
 * entries pass a fixed request code (82, 84, 87, 88) and others pass none or null. openGoodsDetail
 * and buyGoods first subscribe to a GoodsRepository call, handing the subscription to the
 * activity's lifecycle. buyGoods then checks the cached coterie space before opening the goods
 * through openTaobaoByAliBc, initializing the Alibc SDK first if needed and falling back to
 * BrowserActivity if that fails.
 */
package com.renrorel.german

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.course.BuyCourseFragmentArgs
import com.renrorel.german.ui.course.CourseCommentFragmentArgs
import com.renrorel.german.ui.course.CourseDetailFragmentArgs
import com.renrorel.german.ui.course.CourseFragmentArgs
import com.renrorel.german.ui.course.CourseLessonArgs
import com.renrorel.german.ui.course.LessonCommentDetailFragmentArgs
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.login.BindResponsInfo
import com.renrorel.german.ui.mall.EditGoodsInfoFragmentArgs
import com.renrorel.german.ui.mall.GoodsDetailFragmentArgs
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.openTaobaoByAliBc
import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.german.ui.me.ExistAccountInfoFragmentArgs
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.navigation.NavGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no state, so these methods can be called in any order.
 */
object AppNavigator {

    fun openBindAccount(
        activity: AppBaseActivity,
        bindResponsInfo: BindResponsInfo,
        requestCode: Int? = null
    ) {
        // A null requestCode, the default, falls back to 84, while a caller passing 5 launches
        // with 5.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_exist_account_info_graph,
                ExistAccountInfoFragmentArgs(bindResponsInfo).toBundle()
            ),
            requestCode = requestCode ?: 84
        )
    }

    fun openEditGoods(activity: AppBaseActivity, from: Int, goodsInfo: GoodsInfo) {
        // The from value travels in the args bundle next to goodsInfo, and the request code is
        // always 82.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_edit_goods_graph,
                EditGoodsInfoFragmentArgs(goodsInfo, from).toBundle()
            ),
            requestCode = 82
        )
    }

    fun openGoodsDetail(activity: AppBaseActivity, goodsId: String, identifier: String) {
        // Both consumers have empty accept bodies, so success and failure of mallAnalysis are
        // dropped and the screen below opens either way.
        val subscribe = GoodsRepository().mallAnalysis(identifier, goodsId)
            .subscribe(DetailSuccessConsumer.instance, DetailErrorConsumer.instance)
        // bindToActivityLifecycle is the imported autoDispose under another name, given the
        // activity that owns this subscription.
        subscribe.bindToActivityLifecycle(activity)
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_goods_detail_graph,
                GoodsDetailFragmentArgs(goodsId, identifier).toBundle()
            )
        )
    }

    fun buyGoods(activity: AppCompatActivity, goodsInfo: GoodsInfo) {
        val goodId = goodsInfo.goodsInfoId
        // The click call is skipped when goodsInfoId is null, but the rest of the purchase flow
        // still runs.
        if (goodId != null) {
            GoodsRepository().mallClickAnalysis(goodsInfo.identifier.orEmpty(), goodId)
                .subscribe(CartSuccessConsumer.instance, CartErrorConsumer.instance)
                .bindToActivityLifecycle(activity)
        }
        // A null identifier is turned into a string with orEmpty before the cache lookup.
        val response = SingleCoterieCache.instance
            .getCoterie(goodsInfo.identifier.orEmpty())
        // Nothing is opened while the coterie or its space is unknown.
        val chatSpace = response?.space ?: return
        // A blocked space shows a toast and opens nothing.
        if (chatSpace.blocked) {
            ToastUtils.show(activity, string(R.string.try_after_unblocked))
            return
        }
        val tbUrl = goodsInfo.goodsUrl
        // Without a goodsUrl the method ends quietly, with no message to the user.
        if (tbUrl != null) {
            // An SDK that is already initialized opens the goods at once and skips the async init.
            if (AlibcTradeSDK.initState.isInitialized) {
                goodsInfo.openTaobaoByAliBc(activity)
            } else {
                AlibcTradeSDK.asyncInit(
                    MyApp.instance as Application,
                    object : AlibcTradeInitCallback {
                        override fun onSuccess() {
                            // The 500 ms wait runs in lifecycleScope, so if the activity is
                            // destroyed during it the coroutine is cancelled and nothing opens.
                            activity.lifecycleScope.launch {
                                delay(500)
                                goodsInfo.openTaobaoByAliBc(activity)
                            }
                        }

                        override fun onFailure(i: Int, s: String?) {
                            // If init fails, the same goodsUrl opens in BrowserActivity, and the
                            // error code and message are not used.
                            BrowserActivity.launcher.start(activity, tbUrl)
                        }
                    })
            }
        }
    }

    fun openCourseDetail(activity: AppBaseActivity, identifier: String, courseId: String) {
        // Passes null and false positionally where other methods use a named requestCode or
        // hasResult.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_course_detail_graph,
                CourseDetailFragmentArgs(identifier, courseId).toBundle()
            ),
            null,
            false
        )
    }

    fun openLessonDetail(activity: AppBaseActivity, identifier: String, courseId: String, lessonId: String) {
        // The only method that launches NavigationHostWithSpinActivity instead of
        // NavigationHostActivity.
        NavigationHostWithSpinActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_lesson_detail,
                CourseLessonArgs(identifier, courseId, lessonId).toBundle()
            ),
            null,
            false
        )
    }

    fun openLessonComment(
        activity: AppBaseActivity,
        identifier: String,
        commentId: String,
        lessonId: String,
        needShowPostMsgBtn: Boolean
    ) {
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_lesson_comment_detail,
                LessonCommentDetailFragmentArgs(
                    identifier,
                    lessonId,
                    needShowPostMsgBtn,
                    commentId,
                ).toBundle()
            ),
            null,
            false
        )
    }

    fun buyCourse(
        activity: AppBaseActivity,
        identifier: String,
        courseDetailResponse: CourseDetailResponse
    ) {
        // Bundles the whole CourseDetailResponse and launches with request code 87.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_buy_course,
                BuyCourseFragmentArgs(identifier, courseDetailResponse).toBundle()
            ),
            requestCode = 87
        )
    }

    fun openMyCourses(activity: AppBaseActivity, identifier: String) {
        // Launches with no request code.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_my_course_graph,
                CourseFragmentArgs(identifier).toBundle()
            )
        )
    }

    fun openCourseComments(activity: AppBaseActivity, identifier: String, courseId: String) {
        // The only launch that passes hasResult = true, together with request code 88.
        NavigationHostActivity.launch(
            activity,
            NavGraph(
                R.navigation.nav_course_comment,
                CourseCommentFragmentArgs(identifier, courseId).toBundle()
            ),
            88,
            hasResult = true
        )
    }
}
