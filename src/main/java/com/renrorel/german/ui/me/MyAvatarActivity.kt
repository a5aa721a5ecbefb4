/*
 * Shows the signed-in user's avatar and lets them replace it or save it through a bottom list
 * menu. initViews loads the current avatar from SessionStore twice, once as a bordered circle and
 * once blurred as a backdrop, and builds the menu dialog through clearFloatAudio. Choosing take
 * photo or album first asks for a permission and then starts another activity. onActivityResult
 * sends pick and capture results into CropImageActivity, and the crop result is previewed and
 * handed to uploadAvatar. uploadAvatar compresses the image on a background thread, sends the
 * request from the main thread, and on success writes the new avatar into SessionStore and posts
 * MyInfoEvent.
 */
package com.renrorel.german.ui.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.renderscript.RenderScript
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.api.request.SetAvatarRequest
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.showToast
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.Avatar
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressImageFile
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaTaskListener
import com.calnonex.koala.koalahttp.KoalaRequest
import com.werb.azure.Azure
import java.io.File
import okhttp3.RequestBody
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.werb.glideman.BlurTransformation
import com.werb.glideman.CircleBorderTransformation
import okhttp3.MediaType
import org.greenrobot.eventbus.EventBus

/**
 * 头像页面
 *
 */
class MyAvatarActivity : AppBaseActivity() {

    /**
     * Built once in clearFloatAudio during onCreate. The toolbar menu shows it and
     * MenuClickListener dismisses it.
     */
    private var menuDialog: ListDialog? = null
    private var avatarSize: Int = 0
    private lateinit var renderScript: RenderScript
    /**
     * Name of the file the camera writes into, inside the external image directory, and empty
     * until the first capture. It is saved in onSaveInstanceState and restored in onCreate so the
     * capture result can still find the file after the activity is recreated.
     */
    private var captureFileName = ""
    /**
     * Path last handed to the cropper, then replaced by the crop output path before upload.
     */
    private var selectedImagePath: String = ""
    /**
     * Output name passed to CropImageActivity on every crop, so each crop reuses the same file
     * name.
     */
    private val cropFileName: String = "crop.png"
    private val userViewModel: UserViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, MyAvatarActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_avator)
        renderScript = RenderScript.create(this)
        // Restores the pending capture name only when the activity is recreated; a fresh start
        // keeps the empty default.
        savedInstanceState?.getString("captureFileName")?.let { captureFileName = it }
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("captureFileName", captureFileName)
    }

    private fun initViews() {
        avatarSize = dp2px(this, 100f)
        // This call is what assigns menuDialog, so until it runs the toolbar click below has
        // nothing to show.
        clearFloatAudio()
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = this.string(R.string.avatar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {finish()}
        toolbar.inflateMenu(R.menu.toolbar_more_dark)
        // Any toolbar menu item opens the list dialog; returning true marks the click as handled.
        toolbar.setOnMenuItemClickListener {
            menuDialog?.show(supportFragmentManager, "avatarDialog")
            true
        }
        // Nothing is loaded when there is no user, avatar or URL. Inside the block, this is the
        // URL string.
        SessionStore.user?.avatar?.url?.apply {
            // The sharp copy appends a resize suffix, computed from the avatar view, to the URL
            // and draws a 3f accent border around a circle crop.
            GlideLoader.with(this@MyAvatarActivity)
                .load(this + ImageUrlUtils.ossResizeSuffixForView(findViewById<AppCompatImageView>(R.id.avatar)))
                .transform(CircleBorderTransformation(3f, this@MyAvatarActivity.color(R.color.colorAccent)))
                .into(findViewById<AppCompatImageView>(R.id.avatar))

            // The backdrop loads the URL without the suffix, decoded at 100 by 100 before the blur
            // is applied.
            GlideLoader.with(this@MyAvatarActivity)
                .load(this)
                .override(100, 100)
                .transform(BlurTransformation(this@MyAvatarActivity, 5f))
                .into(findViewById<AppCompatImageView>(R.id.back_avatar))
        }
    }

    /**
     * Shared by every row of the menu list registered in clearFloatAudio.
     */
    private val menuListener = MenuClickListener()

    /**
     * 从相册选择图片
     */
    private fun callPickImage() {
        // The result arrives in onActivityResult under pickImageRequest, with the chosen image URI
        // in data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.pickImageRequest)
        this.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * 拍照
     */
    private fun callCapture() {
        // Deletes the file left by the previous capture, if there is one, before choosing a new
        // name, so repeated captures in one session don't pile up.
        if (!TextUtils.isEmpty(captureFileName)) {
            val file = File(getExternalImgDir(this), captureFileName)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
        // For example, a timestamp of 123 gives capture_123.jpg. onActivityResult later rebuilds
        // the path from this name.
        captureFileName = "capture_${System.currentTimeMillis()}.jpg"
        val file = File(getExternalImgDir(this), captureFileName)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the image to this file rather than returning it in the result Intent,
        // which is why the capture branch ignores data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(file))
        startActivityForResult(intent, RequestCodes.captureRequest)
        this.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results for every request code stop here and leave the current
        // avatar untouched.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == RequestCodes.pickImageRequest) {
            if (data == null) return
            val selectedImage = data.data
            // Album path: resolve the picked URI to a file path, then crop it. A null or empty
            // path ends the handling without any message.
            val path = this@MyAvatarActivity.getAlbumPhotoPath(selectedImage!!) ?: return
            if (TextUtils.isEmpty(path)) {
                return
            }
            this.selectedImagePath = path
            CropImageActivity.start(this, path, RequestCodes.cropRequest, cropFileName)
        } else if (requestCode == RequestCodes.captureRequest) {
            // Capture path: the file location is rebuilt from captureFileName because the camera
            // result carries no data.
            this.selectedImagePath = File(getExternalImgDir(this), captureFileName).absolutePath
            if (TextUtils.isEmpty(captureFileName) || TextUtils.isEmpty(this.selectedImagePath)) {
                return
            }
            // Shows loading for 2000 ms through a handler, then opens the cropper with the
            // captured file.
            loading(true)
            Handler().postDelayed({
                loading(false)
                CropImageActivity.start(
                    this,
                    this.selectedImagePath,
                    RequestCodes.cropRequest,
                    cropFileName
                )
            }, 2000)

        } else if (requestCode == RequestCodes.cropRequest) {
            if (data == null) return
            // Crop path: the cropper returns the output file path under filePathKey.
            val file = data.getStringExtra(KeyConstants.filePathKey) ?: return
            if (TextUtils.isEmpty(file)) {
                return
            }
            selectedImagePath = file
            // Both previews skip Glide's memory and disk caches. The crop output keeps the same
            // name each time, so a cached entry for that URI could show an earlier crop.
            GlideLoader.with(this)
                .load(Uri.fromFile(File(file)))
                .transform(CircleBorderTransformation(3f, this@MyAvatarActivity.color(R.color.colorAccent)))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(findViewById<AppCompatImageView>(R.id.avatar))
            GlideLoader.with(this)
                .load(Uri.fromFile(File(file)))
                .override(100, 100)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(BlurTransformation(this@MyAvatarActivity, 5f))
                .into(findViewById<AppCompatImageView>(R.id.back_avatar))
            // The preview shows the crop before the server answers. A failed upload leaves the
            // preview in place while SessionStore keeps the old avatar.
            uploadAvatar(selectedImagePath)
        }
    }

    private fun uploadAvatar(path: String) {
        loading(true)
        // Compression runs on a plain background thread. Every upload writes to the same temp.jpg
        // in the external image directory, overwriting the previous one.
        Thread {
            val tempPath = getExternalImgDir(this@MyAvatarActivity)
            val filePath = "$tempPath/temp.jpg"
            // A null result means compression produced no file, which leads to the upload_error
            // toast below.
            val imageFile = compressImageFile(path, filePath, 1024, 1024, 100)
            // Returns to the main thread before building the request and touching the UI.
            Handler(Looper.getMainLooper()).post {
                if (imageFile != null) {
                    val requestBuilder = KoalaRequest.RequestBuilder()
                    val request = SetAvatarRequest()
                    // The part field is avatar, and the timestamp in the file name gives each
                    // upload a distinct name.
                    request.AddAttachment(
                        "avatar",
                        "avatar${System.currentTimeMillis()}.jpg",
                        RequestBody.create(MediaType.parse("image/jpg"), imageFile)
                    )
                    requestBuilder.setRequest(request)
                    requestBuilder.setId("update_me_avatar")
                    requestBuilder.setListener(object : KoalaTaskListener<Avatar, SetAvatarRequest>() {
                        override fun onResponse(
                            response: Avatar?,
                            request: SetAvatarRequest?,
                            requestCode: Int,
                            message: String?
                        ) {
                            // A null response counts as failure, and the message passed to the
                            // listener is shown instead.
                            if (response != null) {
                                ToastUtils.show(
                                    this@MyAvatarActivity,
                                    string(this@MyAvatarActivity, R.string.space_info_succeed)
                                )
                                // Reassigns SessionStore.user with the same user object, whose
                                // avatar now holds the response. When no user is stored, it stays
                                // null.
                                SessionStore.user = SessionStore.user?.apply {
                                    avatar = response
                                }
                                // Posted on the default EventBus only after the store holds the
                                // new avatar.
                                EventBus.getDefault().post(MyInfoEvent())
                            } else {
                                message.showToast()
                            }
                            // Loading is cleared on both outcomes of the request.
                            loading(false)
                        }
                    }).build().execute()
                } else {
                    loading(false)
                    ToastUtils.show(this@MyAvatarActivity, string(this@MyAvatarActivity, R.string.upload_error))
                }
            }
        }.start()
    }

    /**
     * Plays the exit animation that mirrors the entry animation set in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    inner class MenuClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            menuDialog?.dismiss()
            // Rows are matched by their title text, so each branch must use the same string
            // resource as the item added in clearFloatAudio.
            val title = (view.tag as Menu).title
            when (title) {
                /**
                 * 拍照
                 */
                string(this@MyAvatarActivity, R.string.take_photo) -> {
                    // Camera permission is requested first, and callCapture runs only when the
                    // callback reports it granted.
                    Azure(this@MyAvatarActivity)
                        .permissions(Manifest.permission.CAMERA)
                        .subscribe {
                            if (it) {
                                callCapture()
                            }
                        }
                        .request()
                }
                /**
                 * 相册
                 */
                string(this@MyAvatarActivity, R.string.album) -> {
                    // The album needs read storage permission, and the picker opens only when it
                    // is granted.
                    Azure(this@MyAvatarActivity)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                callPickImage()
                            }
                        }
                        .request()
                }
                /**
                 * 保存
                 */
                string(this@MyAvatarActivity, R.string.save_image) -> {
                    Azure(this@MyAvatarActivity)
                        .permissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .subscribe {
                            if (it) {
                                // Saves from the stored avatar URL, not from a freshly cropped
                                // file. With no URL, nothing happens.
                                SessionStore.user?.avatar?.url?.apply {
                                    AudioFileSaver.saveFile(this)
                                }

                            }
                        }
                        .request()
                }
                /**
                 * 取消
                 */
                string(this@MyAvatarActivity, R.string.cancel) -> {
                    menuDialog?.dismiss()
                }
            }
        }
    }

    private fun clearFloatAudio() {
        // Builds the menu dialog. It registers MenuFeedCard for layout_menu_feed rows with
        // menuListener, then loads take photo, album, save and cancel in that order.
        val dialog = ListDialog.newInstance()
        dialog.adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuListener))
        val adapter = dialog.adapter
        adapter.loadData(Menu(this.string(R.string.take_photo)))
        adapter.loadData(Menu(this.string(R.string.album)))
        adapter.loadData(Menu(this.string(R.string.save_image)))
        dialog.adapter = adapter
        // Cancel is the only item given an explicit color.
        adapter.loadData(
            Menu(
                string(this, R.string.cancel),
                color(this, R.color.color_758C94)
            )
        )
        // Until this assignment menuDialog is null, and the toolbar click does nothing.
        menuDialog = dialog
    }
}
