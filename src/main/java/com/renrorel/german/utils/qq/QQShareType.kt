/*
 * Maps share kinds to the QQShare type integers put in bundles.
 */
package com.renrorel.german.utils.qq

import com.renrorel.german.utils.qq.QQShare

enum class QQShareType(val shareType: Int) {
    DEFAULT(QQShare.SHARE_TO_QQ_TYPE_DEFAULT),
    IMAGE(QQShare.SHARE_TO_QQ_TYPE_IMAGE);
}
