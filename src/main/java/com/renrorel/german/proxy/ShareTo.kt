/*
 * Lists share destinations and actions, and its companion groups them into two ordered lists of
 * enum names. firstGroup() yields eight social targets, WECHAT through GIVE_VIP, and secondGroup()
 * yields seven image and link actions. NULL appears in both, while FACEBOOK and TWITTER fall in
 * neither.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
enum class ShareTo {
    WECHAT,
    WECHAT_MOMENT,
    WEIBO,
    QQ,
    COPY_URL,
    IM,
    BUILD_IMAGES,
    SAVE_IMAGE,
    FACEBOOK,
    TWITTER,
    MORE,
    QR_CODE,
    NULL,
    INVITE_FREE,
    GIVE_VIP,
    BUILD_POSTER;

    companion object ShareToGroups {
        /** The share dialog's first row (social targets) and second row (image and link actions). */
        fun firstGroup() = listSocialTargets()
        fun secondGroup() = listImageTargets()


        /**
         * Callers get this exact order, and map turns each constant into its name string, which
         * ShareTo.valueOf can turn back.
         */
        fun listSocialTargets(): List<String> {
            return arrayListOf(
                    WECHAT,
                    WECHAT_MOMENT,
                    WEIBO,
                    QQ,
                    IM,
                    NULL,
                    INVITE_FREE,
                    GIVE_VIP
            ).map { it.name }
        }

        fun listImageTargets(): List<String> {
            return arrayListOf(
                    BUILD_IMAGES,
                    BUILD_POSTER,
                    SAVE_IMAGE,
                    COPY_URL,
                    QR_CODE,
                    MORE,
                    NULL
            ).map { it.name }
        }

    }

}
