/*
 * Shows a square tile with the counts of the remaining attachments of four kinds: images, files,
 * video and audio. Each constructor inflates the same layout into this FrameLayout and gives the
 * mask view a shape drawable tinted with one color. bindAttachmentMore first sizes the tile to
 * itemSize. Then, for each count, it shows the icon and the number when the count is non-null, and
 * hides both when it is null.
 */
package com.renrorel.german.widget.punch

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.model.AttachmentMore
import com.renrorel.german.widget.card.itemSize

class AttMoreView : FrameLayout {
  constructor(context: Context) : super(context) {
    // Passing this as the root attaches the inflated children here, so the findViewById calls
    // below find them.
    LayoutInflater.from(getContext()).inflate(R.layout.layout_view_punch_sub_more, this)
    val drawable = context.shapeDrawable(R.drawable.widget_view_feed_file)
    // SRC_IN keeps only the drawable's alpha, so its shape is filled with the single tint color.
    drawable.setColorFilter(R.color.color_000000_76.color(), PorterDuff.Mode.SRC_IN)
    findViewById<AppCompatImageView>(ViewIds.mask).setBackgroundDrawable(drawable)
  }

  /**
   * This is the constructor used when the view is inflated from XML; it repeats the same setup.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_view_punch_sub_more, this)
    val drawable = context.shapeDrawable(R.drawable.widget_view_feed_file)
    drawable.setColorFilter(R.color.color_000000_76.color(), PorterDuff.Mode.SRC_IN)
    findViewById<AppCompatImageView>(ViewIds.mask).setBackgroundDrawable(drawable)
  }

  /**
   * Same setup as the other constructors, with a default style attribute passed to the parent.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_view_punch_sub_more, this)
    val drawable = context.shapeDrawable(R.drawable.widget_view_feed_file)
    drawable.setColorFilter(R.color.color_000000_76.color(), PorterDuff.Mode.SRC_IN)
    findViewById<AppCompatImageView>(ViewIds.mask).setBackgroundDrawable(drawable)
  }

  /**
   * Call this only once the view has layout params, for example after it is added to a parent; the
   * size writes below assume they are non-null.
   */
  fun bindAttachmentMore(attachmentMore: AttachmentMore) {

    // Width and height are both itemSize, which keeps the tile square; the existing params object
    // is changed in place.
    this.layoutParams.width = itemSize
    this.layoutParams.height = itemSize

    // Only null hides a kind; a count of 0 is still shown as "0". For example, images = 3 makes
    // the icon visible with the text "3", while null sets both to GONE, so they take no space.
    if (attachmentMore.images != null) {
      val imageCount = attachmentMore.images
      findViewById<AppCompatImageView>(ViewIds.image).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.imageCount).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.imageCount).text = imageCount.toString()
    } else {
      findViewById<AppCompatImageView>(ViewIds.image).visibility = GONE
      findViewById<EmojiAppCompatTextView>(ViewIds.imageCount).visibility = GONE
    }

    // The file count follows the same null-hides rule as images.
    if (attachmentMore.files != null) {
      val fileCount = attachmentMore.files
      findViewById<AppCompatImageView>(ViewIds.file).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.fileCount).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.fileCount).text = fileCount.toString()
    } else {
      findViewById<AppCompatImageView>(ViewIds.file).visibility = GONE
      findViewById<EmojiAppCompatTextView>(ViewIds.fileCount).visibility = GONE
    }

    // The video count uses the same show-or-hide rule.
    if (attachmentMore.video != null) {
      val videoCount = attachmentMore.video
      findViewById<AppCompatImageView>(ViewIds.video).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.videoCount).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.videoCount).text = videoCount.toString()
    } else {
      findViewById<AppCompatImageView>(ViewIds.video).visibility = GONE
      findViewById<EmojiAppCompatTextView>(ViewIds.videoCount).visibility = GONE
    }

    // The audio count, last of the four, uses the same rule.
    if (attachmentMore.audio != null) {
      val audioCount = attachmentMore.audio
      findViewById<AppCompatImageView>(ViewIds.audio).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.audioCount).visibility = VISIBLE
      findViewById<EmojiAppCompatTextView>(ViewIds.audioCount).text = audioCount.toString()
    } else {
      findViewById<AppCompatImageView>(ViewIds.audio).visibility = GONE
      findViewById<EmojiAppCompatTextView>(ViewIds.audioCount).visibility = GONE
    }
  }
}
