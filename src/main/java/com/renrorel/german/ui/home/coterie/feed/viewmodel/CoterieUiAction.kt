/*
 * Reasons for a coterie detail load, delivered to observers together with the result.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel

import androidx.annotation.Keep

@Keep
enum class CoterieUiAction {
    loginSucceedJump, // 登录成功后页面跳转
    updateCoterieFeed, // 刷新feed流中的部落
    homeSingleCoterie,// 首页feed
    updateCoterieDetail,//刷新详情页
    needJoinCoterie//需要加入部落
}
