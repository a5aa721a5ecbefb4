/*
 * Shows a floating mini-player for one audio attachment: a single shared view with the speaker's
 * avatar, a circular progress ring, a play/pause toggle and a close button, and tapping its body
 * opens a screen picked by the audio's type. Callers drive it from outside: syncAudio binds audio
 * and makes the view visible, progress and resetProgress move the ring and swap the icons, and
 * hide hides it. State is shared through the companion isShowing flag and the cached
 * attachmentAudio, whose currentDuration is written on every progress tick and read back when
 * playback resumes. While attached to a window it listens on EventBus for close requests, and
 * detaching clears playback and unregisters.
 */
package com.renrorel.german.widget.audio

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.common.permission.AVCallFloatView
import com.renrorel.german.extension.isNotFastClick
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentAudio.FloatAudioType
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.renrorel.german.widget.avatarUrl

class FloatAudioView(context: Context) : AVCallFloatView(context) {
  companion object {
    // Returns the shared floating view, creating it on first use.
    fun obtain(context: Context): FloatAudioView {
      // Only the application context is kept; later calls return the view built with it.
      if (instance == null) {
        instance = FloatAudioView(context.applicationContext)
      }
      return instance ?: throw NullPointerException()
    }

    /**
     * Set to true by bindAudio and set to false by the close button or on detach; hide leaves it
     * unchanged.
     */
    var isShowing = false

    var instance: FloatAudioView? = null
  }

  private val floatLayoutParams: ViewGroup.LayoutParams by lazy {
    ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  /**
   * Each read builds a new provider from whichever activity is on top at that moment, so the view
   * model comes from that activity's store.
   */
  private val coterieViewModel: CoterieViewModel
    get() {
      // The top activity must be an AppCompatActivity, or this cast throws on use in the DESC
      // branch.
      return ViewModelProvider(MyApp.instance.topActivity.get() as AppCompatActivity).get(CoterieViewModel::class.java)
    }

  private lateinit var view: View
  private var attachmentAudio: AttachmentAudio? = null
  /**
   * Copied from view.width in bindAudio, so it stays 0 if the view has not been laid out by then.
   */
  private var viewWidth = 0
  private val touchSlop = ViewConfiguration.get(context.applicationContext).scaledTouchSlop

  /**
   * The view starts hidden, and only syncAudio makes it visible.
   */
  init {
    setVisible(false)
    initViews()
  }

  /**
   * Clearing here stops playback once the view leaves the window, and unregistering balances the
   * register call in onAttachedToWindow.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    isShowing = false
    AudioPlaybackManager.clear()
    EventBus.getDefault().unregister(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    EventBus.getDefault().register(this)
  }

  /**
   * Requests whose from is "audio" are ignored, and other requests reuse the close button's click
   * listener, so they follow the same path as a user tap.
   */
  @Subscribe
  fun closeFloat(event: FloatWindowCloseArgs) {
    if (event.closeFloatWindow && event.from != "audio") {
      findViewById<FrameLayout>(ViewIds.id.floatCloseLayout).performClick()
    }
  }

  private fun initViews() {
    val inflater = LayoutInflater.from(context)
    // With a null root the inflated layout's own params are dropped, and addView applies the
    // wrap_content params instead.
    view = inflater.inflate(R.layout.widget_view_float_audio_view, null)
    addView(view, floatLayoutParams)

    // When not playing, playback resumes from the stored currentDuration, which progress keeps
    // current; with no bound audio a tap does nothing.
    findViewById<FrameLayout>(ViewIds.id.floatActionLayout).setOnClickListener {
      if (it.isNotFastClick()) {
        if (AudioPlaybackManager.isPlaying()) {
          AudioPlaybackManager.pause()
        } else {
          attachmentAudio?.let {
            AudioPlaybackManager.play(it, it.currentDuration.toLong())
          }
        }
      }
    }

    // Only the flag and playback are cleared here; the view's visibility is left as it is.
    findViewById<FrameLayout>(ViewIds.id.floatCloseLayout).setOnClickListener {
      isShowing = false
      AudioPlaybackManager.clear()
    }

    // With no top activity the tap is dropped. Each branch runs only if all the ids it needs are
    // non-null, and a null or unlisted type does nothing.
    findViewById<LinearLayout>(ViewIds.id.floatAudioLayout).setOnClickListener {
      val activity = MyApp.instance.topActivity.get() ?: return@setOnClickListener
      when (attachmentAudio?.floatAudioType) {
        FloatAudioType.DETAIL -> {
          attachmentAudio?.coterie?.identifier?.let { identifier ->
            attachmentAudio?.topicId?.let { topicId ->
              CoterieDetailActivity.launch(activity, identifier, topicId)
            }
          }
        }

        FloatAudioType.SUBJECT -> {
          attachmentAudio?.coterie?.identifier?.let { identifier ->
            attachmentAudio?.spaceActivity?.let {
              DailySubjectActivity.launch(activity, identifier, it)
            }
          }
        }

        FloatAudioType.NOTE -> {
          attachmentAudio?.coterie?.identifier?.let { identifier ->
            attachmentAudio?.topicId?.let { topicId ->
              CoterieDetailActivity.launch(activity, identifier, topicId, isNoteDetail = true)
            }
          }
        }

        FloatAudioType.DESC -> {
          attachmentAudio?.coterie?.identifier?.let { identifier ->
            coterieViewModel.enterCoterie(identifier) { response ->
              // Members go to the coterie info page, others to the preview.
              if (response.me != null) {
                CoterieInfoDetailActivity.start(activity, identifier)
              } else {
                NewCoteriePreviewActivity.start(activity, response)
              }
            }
          }
        }

        else -> {

        }
      }
    }
  }

  /**
   * The avatar is cropped to a circle, and the placeholder shows while it loads or when the URL is
   * null.
   */
  private fun bindAudio(audio: AttachmentAudio) {
    isShowing = true
    attachmentAudio = audio

    GlideLoader.with(context.applicationContext)
      .load(attachmentAudio?.avatarUrl)
      .transform(CircleTransformation())
      .placeholder(R.drawable.svg_select_user_head_img_default_img)
      .into(findViewById<AppCompatImageView>(ViewIds.id.float_user_thumb))
    viewWidth = view.width
  }

  fun showPauseIcon() {
    findViewById<AppCompatImageView>(ViewIds.id.audioAction).
      setImageResource(R.drawable.float_pause)
    findViewById<FrameLayout>(ViewIds.id.floatCloseLayout).setVisible(false)
  }

  fun showPlayIcon() {
    findViewById<AppCompatImageView>(ViewIds.id.audioAction).
      setImageResource(R.drawable.float_play)
    findViewById<FrameLayout>(ViewIds.id.floatCloseLayout).setVisible(true)
  }

  fun progress(time: Double) {
    attachmentAudio?.let {
      findViewById<FrameLayout>(ViewIds.id.floatCloseLayout).apply {
        // The close button is visible only while the play icon is shown, so a tick that arrives in
        // that state means playback has resumed.
        if (visibility == View.VISIBLE) {
          // Switch to the pause icon shortly after playback resumes.
          GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            showPauseIcon()
          }
        }
      }

      it.currentDuration = time
      // time is compared in milliseconds against a duration in seconds: with a duration of 120 and
      // a time of 30000, the ring gets 30000 / 120000 = 0.25.
      val loadingProgress = (time / (it.duration * 1000)).toFloat()
      findViewById<CircleProgressView>(ViewIds.id.float_progress).setProgress(loadingProgress)
    }
  }

  /**
   * Setting the position to 0 makes the next play tap start from the beginning.
   */
  fun resetProgress() {
    showPlayIcon()

    attachmentAudio?.let {
      it.currentDuration = 0.0
      findViewById<CircleProgressView>(ViewIds.id.float_progress).setProgress(0f)
    }
  }

  /**
   * Rebinding happens only when nothing is bound or the URL differs, so the same audio keeps its
   * stored position. When lastSync is true, the view shows the paused state with the ring set from
   * the passed audio's currentDuration.
   */
  fun syncAudio(attachmentAudio: AttachmentAudio, lastSync: Boolean) {
    this.attachmentAudio?.let {
      if (it.url != attachmentAudio.url) {
        bindAudio(attachmentAudio)
      }
    } ?: run {
      bindAudio(attachmentAudio)
    }

    "syncUI lastSync = $lastSync".logErrorDefaultTag()

    setVisible(true)
    if (lastSync) {
      showPlayIcon()
      findViewById<CircleProgressView>(ViewIds.id.float_progress).setProgress((attachmentAudio.currentDuration / (attachmentAudio.duration * 1000)).toFloat())
    }
  }

  /**
   * Only visibility changes here; isShowing, the bound audio and playback stay as they are.
   */
  fun hide() {
    setVisible(false)
  }
}
