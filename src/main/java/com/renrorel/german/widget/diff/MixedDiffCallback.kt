/*
 * Diffs a feed mixing Topic, Notices, UserInfo, SpannableString and SpaceActivity entries, each
 * pairing only with its own kind. Topics match by id, SpaceActivity by its id plus its subject's
 * id, the other kinds by kind alone. Content checks compare shown fields, and the two private
 * helpers compare a Topic's replies and labels by id order.
 */
package com.renrorel.german.widget.diff

import android.text.SpannableString
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Label
import com.renrorel.german.model.Notices
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.link.XDiffCallback

class MixedDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            oldItem is Topic && newItem is Topic -> oldItem.id == newItem.id
            // Notices, UserInfo and SpannableString are treated as one entry per kind, so any pair
            // of the same kind matches; UserInfo and SpannableString have no contents branch
            // below, so a matched pair of them is always reported changed.
            oldItem is Notices && newItem is Notices
            -> true
            oldItem is UserInfo && newItem is UserInfo
            -> true
            oldItem is SpannableString && newItem is SpannableString
            -> true
            oldItem is SpaceActivity && newItem is SpaceActivity -> {
                // Both ids must agree; when both subjects are null, their ids compare as null ==
                // null and the pair still matches.
                oldItem.id == newItem.id && oldItem.subject?.id == newItem.subject?.id
            }
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Null-safe chains make a missing author or avatar on both sides compare equal; the
            // two lists at the end are checked only by id and position through the helpers.
            oldItem is Topic && newItem is Topic -> {
                oldItem.excerpt == newItem.excerpt &&
                        oldItem.author?.nickname == newItem.author?.nickname &&
                        oldItem.author?.avatar?.url == newItem.author?.avatar?.url &&
                        oldItem.author?.level == newItem.author?.level &&
                        oldItem.comments_count == newItem.comments_count &&
                        oldItem.likes_count == newItem.likes_count &&
                        oldItem.shareCount == newItem.shareCount &&
                        oldItem.liked == newItem.liked &&
                        oldItem.favorited == newItem.favorited &&
                        oldItem.sum_tip_outcome == newItem.sum_tip_outcome &&
                        oldItem.sum_tip_count == newItem.sum_tip_count &&
                        oldItem.showMarkPopHint == newItem.showMarkPopHint &&
                        oldItem.partition?.id == newItem.partition?.id &&
                        oldItem.author?.is_vip == newItem.author?.is_vip &&
                        oldItem.timeTag == newItem.timeTag &&
                        oldItem.id == newItem.id &&
                        areCommentRepliesTheSame(oldItem.latest_comments, newItem.latest_comments) &&
                        areLabelsTheSame(oldItem.labels, newItem.labels)
            }
            // The return statements leave the whole method, bypassing the when's value; notices
            // compare with equals, e.g. [a, b] against [a, c] returns false at index 1, and two
            // empty lists return true.
            oldItem is Notices && newItem is Notices -> {
                if (oldItem.notices.size != newItem.notices.size) {
                    return false
                } else {
                    for (index in oldItem.notices.indices) {
                        val oldNotice = oldItem.notices[index]
                        val newNotice = newItem.notices[index]
                        if (oldNotice != newNotice) {
                            return false
                        }
                    }
                    return true
                }
            }
            oldItem is SpaceActivity && newItem is SpaceActivity -> {
                oldItem.dayEnd == newItem.dayEnd &&
                        oldItem.dayStart == newItem.dayStart &&
                        oldItem.title == newItem.title &&
                        oldItem.dakaStatus == newItem.dakaStatus &&
                        oldItem.noteRuleAudio == newItem.noteRuleAudio &&
                        oldItem.noteRuleImage == newItem.noteRuleImage && oldItem.noteRuleWord == newItem.noteRuleWord &&
                        oldItem.noteRuleVideo == newItem.noteRuleVideo
            }

            else -> false
        }
    }

    /** 比较评论、回复列表的每一项，判断变化 */
    private fun areCommentRepliesTheSame(
        oldList: List<CommentReply>,
        newList: List<CommentReply>
    ): Boolean {
        // Size check first keeps the indexed loop below from reading past the end of newList.
        if (oldList.size != newList.size) {
            return false
        }
        oldList.indices.forEach {
            val oldItem = oldList[it]
            val newItem = newList[it]
            // Only ids and their order count: reply ids [1, 2] against [2, 1] fail at index 0,
            // while a reply edited under the same id passes.
            if (oldItem.id != newItem.id) {
                return false
            }
        }
        return true
    }

    /**
     * 比较标签列表是否一致
     */
    private fun areLabelsTheSame(oldList: List<Label>, newList: List<Label>): Boolean {
        if (oldList.size != newList.size) {
            return false
        }
        oldList.indices.forEach {
            val oldItem = oldList[it]
            val newItem = newList[it]
            // Same rule as for replies: labels differ when their id sequence differs, and two
            // empty lists match.
            if (oldItem.id != newItem.id) {
                return false
            }
        }
        return true
    }
}
