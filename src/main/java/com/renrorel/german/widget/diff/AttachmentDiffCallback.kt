/*
 * Matches old and new attachment entries for a list diff: images and files by url, videos by
 * video_id; entries of different kinds never match.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.werb.library.link.XDiffCallback

class AttachmentDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Shadows the inherited list of the same name, so below it names the element at that
        // position.
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            oldItem is AttachmentImage && newItem is AttachmentImage -> oldItem.url == newItem.url
            oldItem is AttachmentFile && newItem is AttachmentFile -> oldItem.url == newItem.url
            oldItem is AttachmentVideo && newItem is AttachmentVideo ->
                oldItem.video_id == newItem.video_id
            else -> false
        }
    }

    /**
     * A pair already matched by url or video_id is always reported unchanged.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
}
