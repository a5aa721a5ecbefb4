/*
 * Describes a redirect: a To value picks the destination kind, and Params carries the ids that
 * destination may need. Every property is nullable with a private setter.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class Redirect : Serializable {
    var to: To? = null
        private set
    var params: Params? = null
        private set

    /**
     * Params is an inner class, so each instance keeps a reference to its outer Redirect, and
     * serializing a Params also serializes that Redirect.
     */
    @Keep
    inner class Params : Serializable {
        var topic_id: String? = null
            private set
        var comment_id: String? = null
            private set
        var reply_id: String? = null
            private set
        var space_identifier: String? = null
            private set
        var wallet_id: String? = null
            private set
        var fund_flow_id: String? = null
            private set
        var apply_id: String? = null
            private set
        var live_id: String? = null
            private set

    }

    @Keep
    enum class To {
        CommentInTopic,
        ReplyInComment,
        Topic,
        Space,
        JoinSpaceApply,
        FundFlow,
        Wallet,
        Vip,
        None,
        Editor,
        Live,
        LiveShow,
        LiveEdit
    }
}
