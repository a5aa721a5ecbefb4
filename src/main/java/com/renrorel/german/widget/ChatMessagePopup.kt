/*
 * Shows a small action menu above a chat message, with copy, recall, delete and select buttons.
 * show() decides which buttons and separators are visible, partly from state left by the hide/show
 * button methods. It then sizes the window to the number of visible buttons, highlights the anchor
 * text view and optional indicator, and places the window centred above the container. onDismiss
 * undoes the highlight and hides the indicator, and both transitions are announced through
 * EventBus as ShowState. The anchor and indicator are held through SoftReference, so the restore
 * is skipped if they have been collected.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.im.ShowState
import java.lang.ref.SoftReference
import org.greenrobot.eventbus.EventBus

class ChatMessagePopup(context: Context) : PopupWindow.OnDismissListener {
  // 弹窗宽高
  private val widthLazy by lazy { context.dp2px(235F) }
  /**
   * Both sizes are computed once, on first access; the full width is meant to fit four buttons
   * side by side, and show() scales it down for each visible button.
   */
  private val heightLazy by lazy { context.dp2px(42F) }

  private val popupWindow = PopupWindow(context)

  /**
   * The background that onDismiss puts back on the anchor; it is set again on each show() call.
   */
  private var originalColor = 0
  private var anchorView = SoftReference<TextView>(null)
  private var indicatorView = SoftReference<View>(null)
  /**
   * The text the copy button places on the clipboard; when it is empty, that button does nothing.
   */
  private var copyText: CharSequence = ""

  init {
    popupWindow.apply {
      contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_im, null)
      width = getPopupWidth()
      height = getPopupHeight()

      contentView.apply {
        // This is the copy action: when copyText is empty, the click neither copies nor closes the
        // popup.
        findViewById<FrameLayout>(ViewIds.pauseLayout).setOnClickListener {
          val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          if (copyText.isNotEmpty()) {
            clipboard.setText(copyText)
            dismiss()
          }
        }
      }
      setBackgroundDrawable(BitmapDrawable())
      isTouchable = true
      isFocusable = false
      isOutsideTouchable = true
      // Touches outside the window close it, and returning false lets every event continue to its
      // normal handling.
      setTouchInterceptor { _, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_OUTSIDE) {
          dismiss()
        }
        false
      }
      // Every dismissal path, including the button clicks and outside touches, ends in onDismiss
      // below.
      setOnDismissListener(this@ChatMessagePopup)
    }
  }

  /**
   * The recall and delete toggles only take effect on the next show(), which reads their
   * visibility to set the separators and the width.
   */
  fun hideReCallButton() {
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout)
      .visibility = View.GONE
  }

  fun showReCallButton() {
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout)
      .visibility = View.VISIBLE
  }

  fun hideDeleteButton() {
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.deleteLayout)
      .visibility = View.GONE
  }

  fun showDeleteButton() {
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.deleteLayout)
      .visibility = View.VISIBLE
  }

  /**
   * Stays visible for every later show() call, since nothing in this class sets it back to GONE.
   */
  fun showCheckboxButton() {
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.checkboxLayout)
      .visibility = View.VISIBLE
  }

  fun show(view: TextView?,
           identifier: String,
           content: CharSequence? = view?.text,
           @ColorInt highlightColor: Int = Color.TRANSPARENT,
           @ColorInt originalColor: Int = Color.TRANSPARENT,
           reCallBlock: () -> Unit,
           deleteBlock: () -> Unit,
           checkboxBlock:()->Unit,
           container: View,
           indicatorView: View? = null) {
    @ColorInt var color: Int = highlightColor

    // Dismissing first runs onDismiss, which restores the previous anchor's colour before
    // anchorView is replaced below.
    if (popupWindow.isShowing) {
      popupWindow.dismiss()
    }

    // 若view是Null,不显示暂停键
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.pauseLayout)
      .visibility = if (view != null) View.VISIBLE else View.GONE

    // The first separator sits between copy and recall, so it shows only when both are visible.
    if (popupWindow.contentView.findViewById<FrameLayout>(ViewIds.pauseLayout).visibility == View.VISIBLE
      && popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout).visibility == View.VISIBLE){
      popupWindow.contentView.findViewById<View>(ViewIds.oneSlide).visibility =
        View.VISIBLE
    } else {
      popupWindow.contentView.findViewById<View>(ViewIds.oneSlide).visibility =
        View.GONE
    }

    // The second separator comes before delete and shows when delete is visible together with copy
    // or recall; the select button plays no part in either separator.
    if ((popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout).visibility ==
        View.VISIBLE
        || popupWindow.contentView.findViewById<FrameLayout>(ViewIds.pauseLayout).visibility ==
        View.VISIBLE) && popupWindow.contentView.findViewById<FrameLayout>(ViewIds.deleteLayout).visibility == View.VISIBLE) {
      popupWindow.contentView.findViewById<View>(ViewIds.twoSlide).visibility =
        View.VISIBLE
    } else {
      popupWindow.contentView.findViewById<View>(ViewIds.twoSlide).visibility =
        View.GONE
    }

    // 根据按钮显示数量调整弹窗宽度
    // popupWindow宽度设计为能平放四个按钮，当显示按钮少于四个时，调整宽度
    popupWindow.width = getPopupWidth() / 4 * countVisibleButtons()

    // The listeners are replaced on each show() so that they call the callbacks for the latest
    // message, and each closes the popup after running.
    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout)
      .setOnClickListener {
        reCallBlock()
        popupWindow.dismiss()
      }

    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.deleteLayout)
      .setOnClickListener {
        deleteBlock()
        popupWindow.dismiss()
      }

    popupWindow.contentView.findViewById<FrameLayout>(ViewIds.checkboxLayout)
      .setOnClickListener {
        checkboxBlock()
        popupWindow.dismiss()
      }

    // With no highlight passed, the colour comes from the cached coterie's theme colour for this
    // identifier; if none is cached, the anchor keeps a transparent highlight.
    if (color == Color.TRANSPARENT) {
      val colorHex = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color
      if (colorHex != null) {
        color = colorHex.color("32")
      }
    }

    this@ChatMessagePopup.originalColor = originalColor
    this@ChatMessagePopup.copyText = content ?: ""

    // Held softly so the popup does not keep the message views alive; the colour set here is
    // undone in onDismiss.
    anchorView = SoftReference(view)
    view?.setBackgroundColor(color)
    this@ChatMessagePopup.indicatorView = SoftReference(indicatorView)
    indicatorView?.visibility = View.VISIBLE

    val location = intArrayOf(0, 0)
    // Any exception while showing is swallowed, and ShowState(true) is then not posted.
    try {
      // On API 24 the position comes from window coordinates and the popup is shown against the
      // container itself; on other versions, screen coordinates are used against the activity's
      // decor view.
      if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N) {
        container.getLocationInWindow(location)
        val x = location[0] + container.width / 2 - popupWindow.width / 2
        // Subtracting the popup height puts its bottom edge at the container's top, and it is
        // horizontally centred on the container.
        val y = location[1] - getPopupHeight()
        popupWindow.animationStyle = R.style.PopupAnimation
        popupWindow.showAtLocation(
          container, Gravity.NO_GRAVITY, x, y
        )
        popupWindow.update()
      } else {
        container.getLocationOnScreen(location)
        val x = location[0] + container.width / 2 - popupWindow.width / 2
        val y = location[1] - getPopupHeight()

        val activity = container.context
        // If the container's context is not an Activity, nothing is shown, though ShowState(true)
        // is still posted.
        if (activity is Activity) {
          popupWindow.animationStyle = R.style.PopupAnimation
          popupWindow.showAtLocation(activity.window?.decorView, Gravity.NO_GRAVITY, x, y)
        }
      }
      EventBus.getDefault().post(ShowState(true))
    } catch (ignore: Exception) { }
  }

  /**
   * Counts the four button layouts but not the separators; the result sets the width in show().
   */
  private fun countVisibleButtons(): Int {
    var count= 0
    if (popupWindow.contentView.findViewById<FrameLayout>(ViewIds.pauseLayout).visibility == View.VISIBLE) {
      count++
    }
    if (popupWindow.contentView.findViewById<FrameLayout>(ViewIds.reCallLayout).visibility == View.VISIBLE) {
      count++
    }
    if (popupWindow.contentView.findViewById<FrameLayout>(ViewIds.deleteLayout).visibility == View.VISIBLE) {
      count++
    }
    if (popupWindow.contentView.findViewById<FrameLayout>(ViewIds.checkboxLayout).visibility == View.VISIBLE) {
      count++
    }

    return count
  }

  /**
   * Posts ShowState(false) even when the anchor or indicator references have already been cleared.
   */
  override fun onDismiss() {
    this@ChatMessagePopup.anchorView.get()?.setBackgroundColor(originalColor)
    this@ChatMessagePopup.indicatorView.get()?.visibility = View.INVISIBLE
    EventBus.getDefault().post(ShowState(false))
  }

  private fun getPopupWidth(): Int {
    return this@ChatMessagePopup.widthLazy
  }

  private fun getPopupHeight(): Int {
    return this@ChatMessagePopup.heightLazy
  }

  /** The form the image-message menu uses: the menu over [anchorView] with its recall, delete and select actions. */
  fun show(view: TextView?,
           conversationIdentifier: String,
           content: CharSequence?,
           @ColorInt bgColor: Int,
           onRecall: () -> Unit,
           onConfirmDelete: () -> Unit,
           onResend: () -> Unit,
           anchorView: View) =
    show(view, conversationIdentifier, content, bgColor, Color.TRANSPARENT, onRecall, onConfirmDelete, onResend, anchorView)
}
