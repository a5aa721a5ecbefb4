/*
 * Runs the media picker. onCreate needs a PickModel from GlobalData.Store; it shows a grid and a
 * hidden folder list, then loads the gallery on an IO coroutine and announces the end with
 * PickFinishEvent. toggleSelect keeps the picks in MediaPickHelper's path list, and PickImageEvent
 * or PickFinishEvent refresh the confirm button. The camera cell captures a photo into a file or
 * starts a recording. The capture, the recording and the confirm button all end in
 * finishWithResult, which splits the picks into photos and videos under the PhotoPickerKeys
 * extras.
 */
package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PickModel
import com.renrorel.german.ui.common.photopicker.data.PickPhotoModel
import com.renrorel.german.ui.common.photopicker.data.PickVideoModel
import com.renrorel.german.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.german.ui.common.photopicker.event.PickImageEvent
import com.renrorel.german.ui.common.photopicker.helper.MediaPickHelper
import com.renrorel.german.ui.common.photopicker.helper.PhotoPickerHelper
import com.renrorel.german.ui.common.photopicker.ui.GridFragment
import com.renrorel.german.ui.common.photopicker.ui.ListFragment
import com.renrorel.german.ui.media.video.RecordVideoActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.externalImgDir
import com.renrorel.german.utils.getUriForFile
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * The photo / video picker: the gallery's items in a grid (a camera cell first), one folder at a time
 * (the title opens the folder list). Its settings come from GlobalData.Store, put there by the
 * PhotoPicker / PhotoPicker2 builders; the result carries the picked paths and videos under the
 * PhotoPickerKeys extras.
 */
class PickPhotoActivity : AppBaseActivity(), CoroutineScope {

    /**
     * A getter, so job is read when a coroutine starts. Launched coroutines run on the main
     * thread, and all of them stop when onDestroy cancels job.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

    private val job = Job()
    /**
     * The list obtained from MediaPickHelper.selectedPaths(); this class changes it in place and
     * never replaces it.
     */
    private val selectedPaths: MutableList<String> = MediaPickHelper.selectedPaths()
    /**
     * Empty when the launching intent has no identifier; used only to start the video recorder.
     */
    private val identifier: String by lazy { intent.getStringExtra(identifierKey) ?: "" }
    private var originalPic = false
    /**
     * Set before the camera starts and read back when its result arrives.
     */
    private var captureFile: File? = null
    private var originalSubscription: Disposable? = null
    private lateinit var gridFragment: GridFragment
    private lateinit var listFragment: ListFragment

    /**
     * Read from the store at each access, not cached.
     */
    val model: PickModel? get() = GlobalData.Store.currentModel()
    val isVideoMode: Boolean get() = GlobalData.Store.mode == GlobalData.Mode.video
    val isOriginalPic: Boolean get() = originalPic

    companion object {
        private const val identifierKey = "pick_identifier"
        private const val captureRequest = 0x2705

        /**
         * Slides the picker up over a caller that stays still; finish runs the reverse animation.
         */
        fun launch(activity: Activity, identifier: String, requestCode: Int) {
            activity.startActivityForResult(pickIntent(activity, identifier), requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }

        fun launch(fragment: Fragment, identifier: String, requestCode: Int) {
            // A fragment not attached to an activity starts nothing.
            val activity = fragment.activity ?: return
            fragment.startActivityForResult(pickIntent(activity, identifier), requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }

        private fun pickIntent(activity: Activity, identifier: String): Intent =
            Intent(activity, PickPhotoActivity::class.java).putExtra(identifierKey, identifier)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pick_activity_photo)
        val pickModel = model
        // Without a model there are no settings to pick by, so the screen closes before any view
        // or fragment is set up.
        if (pickModel == null) {
            finish()
            return
        }
        MediaPickHelper.instance.clear()
        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { finish() }
        findViewById<AppCompatTextView>(R.id.tvDirName).setOnClickListener { toggleDirList() }
        findViewById<AppCompatTextView>(R.id.tvSure).setOnClickListener { finishWithResult() }
        val cbOriginal = findViewById<AppCompatCheckBox>(R.id.cbOriginal)
        // The original-size checkbox shows only when the model asks for it; originalPic, which it
        // sets, is what finishWithResult returns as EXTRA_ORIGINAL.
        cbOriginal.visibility = if (pickModel.showSourceCheck()) View.VISIBLE else View.GONE
        cbOriginal.setOnCheckedChangeListener { _, isChecked -> originalPic = isChecked }
        // the preview keeps its own original switch and saves it under this key
        originalSubscription = KeyValueStore.observe<Boolean>("is_original_pic").subscribe { cbOriginal.isChecked = it }

        gridFragment = GridFragment()
        listFragment = ListFragment()
        // commitNow attaches both fragments at once, so isHidden checks are valid right away; the
        // grid shows, and the folder list waits hidden in the same container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.pickContainer, gridFragment)
            .add(R.id.pickContainer, listFragment)
            .hide(listFragment)
            .commitNow()
        // Sets the confirm button from the current selection before any media has loaded.
        updateSure()
        loadMedia(pickModel)
    }

    private fun loadMedia(pickModel: PickModel) {
        // The name of the all-media folder; it is also sent in PickFinishEvent to become the
        // title.
        val allDirName = string(if (isVideoMode) R.string.pick_all_videos else R.string.pick_all_photos)
        val photoModel = pickModel as? PickPhotoModel
        val videoModel = pickModel as? PickVideoModel
        launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    // Runs off the main thread. Photos load only for a photo model, and videos for
                    // a video model or for a photo model with showVideo. maxDuration takes the
                    // video model's value, then the photo model's, else 0. For example, a photo
                    // model with showVideo and maxDuration 30 loads videos up to 30.
                    MediaPickHelper.instance.load(
                        applicationContext,
                        allDirName,
                        images = photoModel != null,
                        showGif = photoModel?.showGif ?: false,
                        videos = videoModel != null || photoModel?.showVideo == true,
                        minDuration = videoModel?.minDuration ?: 0,
                        maxDuration = videoModel?.maxDuration ?: photoModel?.maxDuration ?: 0
                    )
                    true
                } catch (e: SecurityException) {
                    false
                }
            }
            // Posted on the main thread once loading ends, whether or not it worked.
            EventBus.getDefault().post(PickFinishEvent(success, allDirName))
        }
    }

    private fun toggleDirList() {
        val transaction = supportFragmentManager.beginTransaction()
        if (listFragment.isHidden) {
            transaction.hide(gridFragment).show(listFragment)
        } else {
            transaction.hide(listFragment).show(gridFragment)
        }
        // commitAllowingStateLoss lets this run from an event handler even after the activity's
        // state was saved, without throwing.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Picks the item at path or drops it; false when a limit keeps it out (the user is told).
     */
    fun toggleSelect(path: String): Boolean {
        // Dropping an item that is already picked always succeeds, whatever the limits.
        if (selectedPaths.remove(path)) return true
        val pickModel = model ?: return false
        val photoModel = pickModel as? PickPhotoModel
        // In single-select photo mode the new pick replaces the old one, with no limit check.
        if (photoModel != null && !photoModel.multiSelect) {
            selectedPaths.clear()
        } else {
            val total = photoModel?.maxTotalCount ?: Int.MAX_VALUE
            val existing = photoModel?.selectedCount ?: 0
            // existing counts items picked before the picker opened. For example, with
            // maxTotalCount 9 and selectedCount 3, six picks here give 6 + 3 >= 9, so a seventh is
            // refused. A non-photo model has no total limit.
            if (selectedPaths.size + existing >= total) {
                ToastUtils.show(String.format(string(R.string.pick_photo_size_limit), total.toString()))
                return false
            }
            // Then the per-session limit applies: with maxSelectCount 1 the one-item message is
            // shown; otherwise the count appears in the general message.
            if (selectedPaths.size >= pickModel.maxSelectCount) {
                val format = if (pickModel.maxSelectCount == 1) R.string.pick_photo_size_limit_one else R.string.pick_photo_size_limit
                ToastUtils.show(String.format(string(format), pickModel.maxSelectCount.toString()))
                return false
            }
        }
        selectedPaths.add(path)
        return true
    }

    /**
     * The button shows the count; it is disabled and faded to 0.4 alpha while nothing is picked.
     */
    private fun updateSure() {
        val sure = findViewById<AppCompatTextView>(R.id.tvSure)
        sure.text = String.format(string(R.string.photo_sure), selectedPaths.size)
        sure.isEnabled = selectedPaths.isNotEmpty()
        sure.alpha = if (selectedPaths.isEmpty()) 0.4f else 1f
    }

    /**
     * The camera cell: a photo in gallery mode, a recording in video mode.
     */
    fun openCamera() {
        if (isVideoMode) {
            // In video mode the camera cell hands over to the recorder, passing the picker's
            // identifier.
            RecordVideoActivity.start10(this, identifier)
            return
        }
        // A millisecond timestamp in the name keeps successive captures from overwriting each
        // other.
        val file = File(externalImgDir(), "capture_${System.currentTimeMillis()}.jpg")
        captureFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT the camera app writes the full image into this file, so the returned
        // data intent is not needed.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(file))
        startActivityForResult(intent, captureRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or recording changes nothing, and the picker stays open.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            captureRequest -> captureFile?.let { file ->
                MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null, null)
                // A capture replaces the whole selection and returns at once.
                selectedPaths.clear()
                selectedPaths.add(file.absolutePath)
                finishWithResult()
            }
            // the recording is already the picked video (PhotoPickerHelper)
            PhotoPickerRequestCodes.requestCode() -> finishWithResult(recorded = true)
        }
    }

    /**
     * Returns the picks: photos' paths (and whether originals were asked for), videos.
     */
    fun finishWithResult(recorded: Boolean = false) {
        // When recorded is false, the video list is rebuilt from the selection: each picked path
        // found in the current folder's videos maps to its entry in known. For example, if a.jpg
        // and b.mp4 are picked and known holds b.mp4, videos gets b.mp4's entry and photos gets
        // only a.jpg.
        val videos = PhotoPickerHelper.instance.selectedVideos()
        val known = MediaPickHelper.currentDirMedia()?.videos ?: emptyMap()
        if (!recorded) {
            videos.clear()
            selectedPaths.mapNotNullTo(videos) { known[it] }
        }
        // Photos are the picked paths that are not known videos.
        val photos = ArrayList(selectedPaths.filter { !known.containsKey(it) })
        val intent = Intent()
        intent.putExtra(PhotoPickerKeys.EXTRA_PHOTOS, photos)
        // The originals flag is sent as whatever originalPic last held, even when its checkbox is
        // hidden.
        intent.putExtra(PhotoPickerKeys.EXTRA_ORIGINAL, originalPic)
        // A copy, so later changes to PhotoPickerHelper's list do not reach the result.
        intent.putExtra(PhotoPickerKeys.EXTRA_VIDEOS, ArrayList(videos))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun finish() {
        // Every exit, whether confirm or close, slides the picker back down.
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    override fun onDestroy() {
        // Ends the original-switch subscription so it no longer sets this activity's checkbox.
        // Cancels any running media load so it posts no PickFinishEvent after destruction.
        originalSubscription?.dispose()
        job.cancel()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickImageEvent(event: PickImageEvent) {
        // Any change to the picks refreshes the confirm button; toggleSelect itself does not.
        updateSure()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {
        findViewById<AppCompatTextView>(R.id.tvDirName).text = event.dirName
        // Once media has loaded, the title shows the all-media folder's name, the folder list
        // closes if it was open, and the button is refreshed.
        if (!listFragment.isHidden) toggleDirList()
        updateSure()
    }
}
