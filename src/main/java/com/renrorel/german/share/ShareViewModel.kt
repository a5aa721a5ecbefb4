/*
 * Fetches share info from ShareApiRepository for a share category and hands it to a callback.
 * fetchShareInfo picks the repository call by SHARETYPE and calls result only when that request
 * succeeds.
 */
package com.renrorel.german.share

import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.browser.data.ShareInfo
import java.util.Locale

class ShareViewModel : RxViewModel() {

    companion object {
        /**
         * 分享类别
         */
        enum class SHARETYPE {
            GOODS,              // 商品
            LIVE,               // 直播
            SUBJECT,            // 专场
            SHARE_TOPIC,        // 话题
            SHARE_COURSE,       // 课程专栏分享
            SHARE_COURSE_LESSON // 课程单课分享
        }
    }

    private val repo = ShareApiRepository()

    /**
     * 获取分享信息
     */
    fun fetchShareInfo(
        arg: Array<String>,
        type: SHARETYPE,
        result: (info: ShareInfo) -> Unit
    ) {
        when (type) {
            // GOODS and LIVE start no request, so result is never called for them.
            SHARETYPE.GOODS -> {
            }
            SHARETYPE.LIVE -> {
            }
            SHARETYPE.SUBJECT -> {
                // SUBJECT reads only arg[1], so arg needs at least two elements or
                // ArrayIndexOutOfBoundsException is thrown.
                repo.fetchSubjectShare(arg[1])
                    .subscribe({
                        result(it)
                    }, {
                    })
                    .bindToViewModel(this)
            }
            else -> {
                // SHARE_TOPIC, SHARE_COURSE and SHARE_COURSE_LESSON send arg[0], arg[1] and the
                // lowercased name; SHARE_COURSE becomes share_course. Errors reach the empty
                // handler, and result is not called.
                repo.fetchTopicShare(arg[0], arg[1], type.name.toLowerCase(Locale.getDefault()))
                    .subscribe({
                        result(it)
                    }, {})
                    .bindToViewModel(this)
            }
        }
    }
}
