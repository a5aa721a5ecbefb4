/*
 * Shows and changes the user's avatar within one coterie, whose identifier arrives as an intent
 * extra. The screen first draws the cached avatar. A bottom list dialog then offers to take a
 * photo, pick one from the album, save the current avatar or delete it. A photo from the camera or
 * the album goes through CropImageActivity. The cropped file is previewed, compressed on an IO
 * thread and uploaded. On success the SingleCoterieCache entry and the feed cache are updated and
 * a UserInfoHolder event is posted. Menu rows are told apart only by their title text.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.UpdateSpaceMeRequest
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.DialogUtils
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressImageFile
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener
import com.werb.glideman.CircleBorderTransformation
import com.werb.glideman.RoundTransformation
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_coterie_my_avator.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.io.File

class CoterieMeAvatarActivity : AppBaseActivity() {

    /**
     * Read once from the intent and falls back to "" when the extra is missing; every cache
     * lookup, upload and delete uses this value.
     */
    private val identifier by lazy { intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }

    /**
     * Created lazily and scoped to this activity; only deleteAvatar uses it.
     */
    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Set by setupMenuDialog; it stays null when the coterie or its me entry isn't cached, and
     * then the toolbar menu opens nothing.
     */
    private var menuDialog: ListDialog? = null
    /**
     * Name of the pending camera output file in the external image directory; it is saved in the
     * instance state so the dimen21 result can still find the file after the activity is
     * recreated.
     */
    private var captureFileName = ""
    /**
     * Most recent chosen, captured or cropped image path; the dimen21 branch reads it again after
     * its delay.
     */
    private var imagePath = ""

    /**
     * Output name passed to CropImageActivity for every crop.
     */
    private val picName: String = "crop.png"

    /**
     * One listener shared by all menu rows; it reaches back into this activity's private members.
     */
    private val menuItemClickListener = MenuItemClickListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_my_avator)
        // Restored before initViews so that a camera result arriving after recreation still points
        // at the right file.
        savedInstanceState?.getString("captureFileName")?.let { captureFileName = it }
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("captureFileName", captureFileName)
    }

    private fun initViews() {
        midTitle.text = string(R.string.avatar)
        toolbar.setNavigationIcon(getSvgDrawable(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener {
            finish()
        }

        toolbar.inflateMenu(R.menu.toolbar_more_dark)

        // Any toolbar menu item opens the avatar dialog; returning true marks the click as
        // handled.
        toolbar.setOnMenuItemClickListener {
            menuDialog?.show(supportFragmentManager, "avatarDialog")
            true
        }

        setupMenuDialog()

        // If the cached me has no avatar URL, the return leaves initViews, so neither image is
        // loaded.
        SingleCoterieCache.instance.getCoterie(identifier)?.apply {
            val url = this.me?.avatar?.url ?: return
            // The border color comes from the coterie theme color and falls back to the black
            // color resource.
            val bgColor = SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color() ?: color(R.color.color_000000)

            // The front avatar gets a resize suffix sized for the view; the background copy is
            // loaded at 100x100 with rounded corners.
            GlideLoader.with(avatar).load(url + ImageUrlUtils.ossResizeSuffixForView(avatar))
                    .transform(CircleBorderTransformation(3F, bgColor))
                    .into(avatar)

            GlideLoader.with(back_avatar).load(url).override(100, 100)
                    .transform(RoundTransformation(5F))
                    .into(back_avatar)
        }

    }

    private fun pickFromAlbum() {
        // The album result comes back as dimen18 in onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.dimen18)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    private fun takePhoto() {
        // Removes the previous capture's file, if one exists, before a new name replaces
        // captureFileName.
        if (!TextUtils.isEmpty(captureFileName)) {
            val captureFile = File(getExternalImgDir(this), captureFileName)
            if (captureFile.exists() && captureFile.isFile) {
                captureFile.delete()
            }
        }

        // The name includes the current millis, giving capture_<millis>.jpg, so a new capture does
        // not reuse an earlier name.
        captureFileName = "capture_${System.currentTimeMillis()}.jpg"
        val cameraFile = File(getExternalImgDir(this), captureFileName)
        val carameIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT the camera app writes the full image to this file instead of returning
        // it in the result Intent.
        carameIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFile.getUriForFile())
        startActivityForResult(carameIntent, RequestCodes.dimen21)

        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Non-OK results, such as a cancel, are ignored. Album (dimen18) and camera (dimen21) both
     * lead to the crop screen, and the crop result (dimen22) leads to preview and upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.dimen18 -> {
                    if (data == null) return
                    // The picked image arrives as a content Uri that getAlbumPhotoPath turns into
                    // a file path.
                    val uri: Uri = data.data
                    val filePath = this.getAlbumPhotoPath(uri)
                    // If the Uri can't be resolved to a path, no crop is started.
                    if (TextUtils.isEmpty(filePath)) return
                    imagePath = filePath
                    CropImageActivity.start(this, filePath, RequestCodes.dimen22, picName)
                }
                RequestCodes.dimen21 -> {
                    // The camera returns no data, so the path is rebuilt from captureFileName.
                    imagePath = File(getExternalImgDir(this), captureFileName).absolutePath
                    loading(true)
                    // The crop screen opens after a fixed 2000 ms while the loading indicator
                    // shows.
                    Handler().postDelayed({
                        loading(false)
                        CropImageActivity.start(this, imagePath, RequestCodes.dimen22, picName)
                    }, 2000)
                }
                RequestCodes.dimen22 -> {
                    // The crop screen returns the file path under filePathKey; with no data or no
                    // extra nothing changes.
                    val filePath = data?.getStringExtra(KeyConstants.keys.filePathKey()) ?: return
                    if (TextUtils.isEmpty(filePath)) return
                    imagePath = filePath

                    val color = SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()
                            ?: color(R.color.color_000000)
                    // Both Glide caches are bypassed so the preview shows this file's current
                    // contents rather than an image cached earlier for the same URI.
                    GlideLoader.with(avatar).load(Uri.fromFile(File(filePath)))
                            .transform(CircleBorderTransformation(3F, color))
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(avatar)

                    GlideLoader.with(back_avatar).load(Uri.fromFile(File(filePath))).override(100, 100)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(RoundTransformation(5F))
                            .into(back_avatar)

                    // The upload starts only after both previews have been requested.
                    updateIcon(imagePath)
                }
            }
        }
    }

    /**
     * Shows loading, then compresses the image on Dispatchers.IO to at most 1024x1024 at quality
     * 100, writing temp.jpg in the external image directory.
     */
    private fun updateIcon(path: String) {
        loading(true)
        lifecycleScope.launch(Dispatchers.IO) {
            val result = compressImageFile(path, getExternalImgDir(this@CoterieMeAvatarActivity) + "/temp.jpg", 1024 /* maxWidth */, 1024 /* maxHeight */, 100)

            // Switches back to the lifecycle scope's context, which runs on the main thread,
            // before building the request; the work is cancelled with the activity's lifecycle.
            withContext(lifecycleScope.coroutineContext) {
                updateAvatar(identifier, result)
            }
        }
    }

    /**
     * When compression returned null, no attachment is added, but the request is still posted.
     */
    private fun updateAvatar(identifier: String, result: ByteArray?) {
        KoalaRequest.RequestBuilder()
                .setRequest(UpdateSpaceMeRequest(identifier).apply {
                    result?.let {
                        // Part name "avatar", a millis-stamped file name and media type image/jpg.
                        this.AddAttachment("avatar", "avatar${System.currentTimeMillis()}.jpg",
                                RequestBody.create(MediaType.parse("image/jpg"),
                                        it
                                )
                        )
                    }
                })
                .setId("update_me")
                .setListener(object : KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {
                    // Loading is hidden on every outcome. On success the cached me avatar is
                    // replaced, space.admin is replaced as well when the response role is admin,
                    // and the coterie is written to the feed cache. The event carries the cached
                    // me, or the response if me is missing.
                    override fun onResponse(response: UserInfo?, request: UpdateSpaceMeRequest?, code: Int, errorMessage: String?) {
                        loading(false)
                        response?.apply {
                            ToastUtils.showToast(this@CoterieMeAvatarActivity, string(R.string.space_info_succeed))
                            SingleCoterieCache.instance.getCoterie(identifier)?.apply {
                                me?.avatar = response.avatar
                                if (response.role == UserRole.admin) space?.admin = response
                                // 修改我在 Coterie 中的信息缓存
                                FeedCoterieCacheWriter.saveCoterieDetail(identifier, this)
                            }
                            EventBus.getDefault().post(UserInfoHolder(SingleCoterieCache.instance.getCoterie(identifier)?.me
                                    ?: this))
                        }
                        // An error dialog appears only when there is no response and an error
                        // message exists; it uses the application context.
                        if (response == null && errorMessage != null) {
                            DialogUtils.showMessage(MyApp.instance, errorMessage, identifier = identifier)
                        }
                    }
                })
                .build()
                .executePost()
    }

    private fun deleteAvatar() {
        // The lambda runs when deletion succeeds. The coterie avatar is reset to the session
        // user's account avatar, and also on space.admin when me is an admin. If SessionStore.user
        // is null, the cache is left unchanged.
        coteOperationViewModel.deleteAvatar(identifier) {
            ToastUtils.showToast(this@CoterieMeAvatarActivity, string(R.string.delete_success))

            // 修改我在 Coterie 中的信息缓存
            val me = SingleCoterieCache.instance.getCoterie(identifier)?.me
            // 修改 Coterie 管理员缓存
            SingleCoterieCache.instance.getCoterie(identifier)?.apply s@{
                val userInfo = SessionStore.user
                if (userInfo != null) {
                    me?.avatar = userInfo.avatar
                    if (me?.role == UserRole.admin) this.space?.apply s2@{
                        this@s2.admin?.avatar = userInfo.avatar
                    }
                }
            }

            // When the cache has no me, this return skips both the event and finish.
            EventBus.getDefault().post(UserInfoHolder(me ?: return@deleteAvatar))


            finish()

        }
    }

    /**
     * Rows appear in this order: take photo, album, save, optional delete, divider, cancel. The
     * delete row is shown only when the coterie avatar URL differs from the session user's avatar
     * URL.
     */
    private fun setupMenuDialog() {
        val me = SingleCoterieCache.instance.getCoterie(identifier)?.me ?: return
        val dialog = ListDialog.create()
        dialog.getAdapter().apply {
            this.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuItemClickListener))
            // 相机
            this.loadData(Menu(string(R.string.take_photo)))
            // 相册
            this.loadData(Menu(string(R.string.album)))
            // 保存头像
            this.loadData(Menu(string(R.string.save_image)))

            // 删除头像
            if (me.avatar.url != SessionStore.user?.avatar?.url) {
                this.loadData(Menu(string(R.string.delete_this_avatar), color(R.color.colorAccent)))
            }

            // 分割框
            this.loadData(Division(0, dp2px(10F)))
            this.loadData(Line(1, 0))
            // 取消
            this.loadData(Menu(string(R.string.cancel), color(R.color.color_758C94)))
        }
        menuDialog = dialog
    }

    /**
     * Every close uses this exit animation, including the finish after a delete.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * Opens this screen for the given coterie identifier with a slide-in animation.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, CoterieMeAvatarActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    class MenuItemClickListener(private val activity: CoterieMeAvatarActivity) : MoreClickListener() {

        /**
         * Dismisses the dialog, then matches the row's title against the same string resources
         * setupMenuDialog used; any title that matches no branch does nothing.
         */
        override fun onItemClick(view: View, position: Int) {
            val activity = this.activity
            activity.menuDialog?.dismiss()
            val menu = view.tag as Menu
            val title = menu.title
            if (title == activity.string(R.string.take_photo)) {
                // Each action first asks for its permission through Azure and runs only when the
                // permission is granted.
                Azure(activity)
                        .permissions(permission.CAMERA)
                        .subscribe { success ->
                            if (success) {
                                activity.takePhoto()
                            }
                        }
                        .request()
            } else if (title == activity.string(R.string.album)) {
                Azure(activity)
                        .permissions(permission.READ_EXTERNAL_STORAGE)
                        .subscribe { success ->
                            if (success) {
                                activity.pickFromAlbum()
                            }
                        }
                        .request()
            } else if (title == activity.string(R.string.save_image)) {
                Azure(activity)
                        .permissions(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe { success ->
                            if (success) {
                                // Saves the cached remote avatar URL, not any local cropped file.
                                SingleCoterieCache.instance.getCoterie(activity.identifier)?.apply s@{
                                    this@s.me?.avatar?.url?.apply {
                                        AudioFileSaver.saveImage(this)
                                    }
                                }
                            }
                        }
                        .request()
            } else if (title == activity.string(R.string.delete_this_avatar)) {
                val fragmentManager = activity.supportFragmentManager
                // Deletion runs only after the user confirms in the ask dialog.
                val dialog = AskDialog.create().apply {
                    this.title = activity.string(R.string.delete_this_avatar_ask)
                    this.sureClick {
                        activity.deleteAvatar()
                    }
                }
                dialog.show(fragmentManager, AskDialog::class.java.simpleName)
            } else if (title == activity.string(R.string.cancel)) {
                activity.menuDialog?.dismiss()
            }
        }
    }
}
