/*
 * Collects a display name, a gender and a cropped head image to finish a phone sign-up, then
 * submits them with the country code, phone number, verification code and password passed in by
 * start. A picked gallery image or a camera result goes to CropImageActivity, and the cropped path
 * is stored in photoPath and shown in the head view. Every change to the name, the sex or the
 * photo calls clearFloatAudio, which turns the next button on or off. Pressing next validates the
 * input, ImageCompressTask compresses the image on a worker thread, and ImageUploadRunnable posts
 * the bytes back to submitRegistration on the main thread.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.extension.safeText as inputText
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.DialogUtils
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressImageFile
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaTaskListener
import com.calnonex.koala.koalahttp.KoalaRequest
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import java.io.File
import java.lang.ref.SoftReference
import kotlinx.android.synthetic.main.activity_improve_personal_info.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.werb.glideman.CircleTransformation
import com.renrorel.german.widget.dialog.loadLine as addLine

class ImprovePersonalInfoActivity : AppBaseActivity() {

    companion object {

        /**
         * Stores the four sign-up values under the Param keys that onCreate reads back, and starts
         * this screen for a result under RequestCodes.IMPROVE_INFO.
         */
        fun start(act: Activity, countryCode: String, phoneNum: String, verifyCode: String, pwd: String) {
            val intent = Intent(act, ImprovePersonalInfoActivity::class.java)
            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.VERIFY_CODE, verifyCode)
            intent.putExtra(Param.PASSWD, pwd)
            act.startActivityForResult(intent, RequestCodes.IMPROVE_INFO)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Resolved in onCreate, and used as the next button's text color while the button is disabled.
     */
    private var assistTextColor = 0
    private lateinit var countryCode: String
    private lateinit var phoneNum: String
    private lateinit var vfCode: String
    private lateinit var password: String
    /**
     * Background and text settings for the next button's two states, which clearFloatAudio always
     * applies together.
     */
    private val enabledBgRes = R.drawable.default_round_corner_bg_red
    private val disabledBgRes = R.drawable.default_round_corner_bg_f4f4f4
    private val enabledTextColor = MyApp.instance.color(R.color.color_FFFFFF)
    /**
     * Empty until an image is chosen; then it holds the album path or camera file, and finally the
     * cropped file. onPageFinished also accepts a value starting with http.
     */
    private  var photoPath: String = ""
    private var cameraFileName = ""
    /**
     * The same name is passed to every crop request and is used for the compression output under
     * getExternalImgDir.
     */
    private val cropFileName = "crop.png"
    /**
     * Assigned only when the sex row is tapped, so menuAdapter can dismiss it because its rows
     * exist only inside a shown dialog.
     */
    private lateinit var menuDialog: ListDialog
    private lateinit var userNameListener: TextWatcher

    private val userViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_improve_personal_info)
        assistTextColor = color(this, R.color.colorAssistText)

        // Tapping the head image first asks for storage read permission, and the gallery opens
        // only after it is granted.
        head_img_click_area.setOnClickListener(PermissionClickListener(this))
        // The lateinit fields are filled from the extras that start puts in the intent.
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        vfCode = intent.getStringExtra(Param.VERIFY_CODE)
        password = intent.getStringExtra(Param.PASSWD)
        back.setOnClickListener {
            finish()
        }
        // Next only validates and starts compression here; the upload happens later,
        // asynchronously.
        next_button.setOnClickListener {
            compressAndSaveHead()
        }
        userNameListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit to the name re-checks whether next can be enabled.
                s ?: return
                clearFloatAudio()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        user_name.addTextChangedListener(userNameListener)
        val menuAdapter = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // Each row carries its Menu item as the view tag, and its title is compared with
                // the localized male and female strings. The cancel row matches neither, so it
                // only closes the dialog and refreshes the button.
                val t = view.tag as Menu
                menuDialog.dismiss()
                when {
                    t.title == string(this@ImprovePersonalInfoActivity, R.string.male) -> {
                        sex.text = string(this@ImprovePersonalInfoActivity, R.string.male)
                        sex.setTextColor(color(this@ImprovePersonalInfoActivity, R.color.colorContentText))
                    }
                    t.title == string(this@ImprovePersonalInfoActivity, R.string.female) -> {
                        sex.text = string(this@ImprovePersonalInfoActivity, R.string.female)
                        sex.setTextColor(color(this@ImprovePersonalInfoActivity, R.color.colorContentText))
                    }
                }
                clearFloatAudio()
            }
        }
        sexy.setOnClickListener {
            // A new dialog is built on each tap. The click listener is registered before the rows
            // are loaded in order: male, female, a separator line, then cancel.
            val dialog = ListDialog.newInstance()
            dialog.getAdapter().register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuAdapter))
            val adapter = dialog.getAdapter()
            adapter.loadData(Menu(this.string(R.string.male)))
            adapter.loadData(Menu(this.string(R.string.female)))
            dialog.addLine(adapter)
            adapter.loadData(Menu(this.string(R.string.cancel)))
            menuDialog = dialog

            menuDialog.show(supportFragmentManager, "menuDialog")

        }
        // Waits 300 ms on the main thread, then hides the soft keyboard.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            this@ImprovePersonalInfoActivity.hideSoftInput()
        }

    }

    /**
     * Maps the shown sex text to the value sent to the server: the localized male string gives
     * "male", and any other text gives "female".
     */
    private fun onPageError(): String {
        return if (sex.text == string(this, R.string.male)) {
            "male"
        } else {
            "female"
        }
    }

    /**
     * Opens the system gallery picker, and the choice comes back in onActivityResult under
     * PICK_IMAGE.
     */
    internal fun onPageStarted() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.PICK_IMAGE)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Enables next only when the name is not empty and the sex text equals the male or female
     * string. For example, a typed name with no sex picked keeps next disabled. The button's views
     * are changed only when its enabled state actually flips.
     */
    private fun clearFloatAudio()  {
        val userNameNotEmpty = !user_name.text.isNullOrEmpty()
        val sexSelected = sex.text == string(this, R.string.male) || sex.text == string(this, R.string.female)
        val enable = userNameNotEmpty && sexSelected
        if (next_button.isEnabled != enable) {
            next_button.isEnabled = enable
            next_button.setBackgroundResource(if (enable) enabledBgRes else disabledBgRes)
            next_button.setTextColor(if (enable) enabledTextColor else assistTextColor)
        }
    }

    /**
     * Checks in order that a usable photo exists and that the name has at most 32 characters.
     * Either failure shows a toast and returns before loading starts.
     */
    private fun compressAndSaveHead() {
        if (!onPageFinished()) {
            ToastUtils.showFail(this, string(this, R.string.update_head_img))
            return
        }
        // A 33-character name fails this check.
        if (user_name.inputText().length > 32) {
            ToastUtils.showFail(this, string(this, R.string.user_name_over_length))
            return
        }
        // Loading stays on until the response in submitRegistration or onCompressFailed turns it
        // off.
        loading(true)
        val outPath = getExternalImgDir(this) + "/" + cropFileName
        // Compression runs on a plain thread and captures photoPath now, so a later pick does not
        // change this run.
        Thread(ImageCompressTask(this, photoPath, outPath)).start()

    }

    /**
     * Returns true for an http-prefixed path without checking the disk; otherwise it returns true
     * only if the local file exists. An empty path gives false.
     */
    private fun onPageFinished(): Boolean {
        if (photoPath.isNotEmpty()) {
            if (photoPath.startsWith("http")) {
                return true
            }
            val file = File(photoPath)
            return file.exists()
        }
        return false
    }

    /**
     * Posted to the main thread when compression returns null.
     */
    private fun onCompressFailed() {
        loading(false)
        ToastUtils.showFail(this, string(this, R.string.update_head_img))
    }

    /**
     * Sends the start extras, the current name, the mapped gender and the image bytes as one
     * request with id "register". The response always ends loading. User data leads to
     * handleLoginSuccess; otherwise a non-null error message is shown as a tips dialog, and with
     * neither nothing more happens.
     */
    internal fun submitRegistration(bs: ByteArray?) {
        val requestBuilder = KoalaRequest.RequestBuilder()
        val name = user_name.text.toString()
        val gender = onPageError()
        requestBuilder.setRequest(ImprovePersonalInfoRequest(countryCode, phoneNum, vfCode, name, gender, password, bs))
                .setId("register")
                .setListener(
                        object : KoalaTaskListener<UserInfo, ImprovePersonalInfoRequest>() {
                            override fun onResponse(data: UserInfo?, request: ImprovePersonalInfoRequest?, statusCode: Int, errorMsg: String?) {
                                loading(false)
                                if (data != null) {
                                    this@ImprovePersonalInfoActivity.handleLoginSuccess(data)
                                } else if (errorMsg != null) {
                                    DialogUtils.showTips(this@ImprovePersonalInfoActivity, errorMsg)
                                }
                            }

                        }
                ).build().execute()
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled pick leaves photoPath as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.PICK_IMAGE -> {
                    // For a gallery pick, the content Uri is resolved to a file path, which is
                    // stored and sent to cropping; a path that is unresolved or empty stops here
                    // with nothing changed.
                    data ?: return
                    val uri = data.data!!
                    val path = this.getAlbumPhotoPath(uri) ?: return
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    photoPath = path
                    clearFloatAudio()
                    CropImageActivity.start(this, path, RequestCodes.CROP_IMAGE, cropFileName)
                }
                RequestCodes.TAKE_PHOTO -> {
                    // For a camera result, no intent data is read; photoPath is built from
                    // cameraFileName inside the external image dir.
                    photoPath = File(getExternalImgDir(this), cameraFileName).absolutePath
                    CropImageActivity.start(this, photoPath, RequestCodes.CROP_IMAGE, cropFileName)
                    clearFloatAudio()
                }
                // For a crop result, the returned path becomes photoPath and is shown as a circle.
                // Because every crop reuses the same file name, both caches are skipped so an
                // earlier cached image does not appear.
                RequestCodes.CROP_IMAGE -> {
                    data ?: return
                    val path = data.getStringExtra(Param.FILE_PATH) ?: return
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    photoPath = path
                    GlideLoader.with(this)
                            .load(Uri.fromFile(File(path)))
                            .transform(CircleTransformation())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(head_img)

                    // Hides the sample placeholder once a real head image is shown.
                    head_sample.visibility = View.GONE
                    clearFloatAudio()
                }
            }
        }
    }

    /**
     * Plays the reverse of the transition that start uses.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)

    }


    /**
     * Holds the activity softly so a pending compression does not keep a closed screen alive;
     * for a finishing activity nothing is posted; a null result stops loading and reports a failure.
     */
    internal class ImageCompressTask(act: ImprovePersonalInfoActivity, private val photoPath: String, private val outPath: String) : Runnable {
        private val activityRef = SoftReference<ImprovePersonalInfoActivity>(act)
        override fun run() {
            // Runs on the worker thread, writing to outPath and returning the compressed bytes, or
            // null when compression fails.
            val bs = compressImageFile(photoPath, outPath, 1024, 1024, 100)
            if (bs != null) {
                // A cleared reference ends the run with nothing posted, so neither the upload nor
                // the failure callback happens.
                val activity = activityRef.get() ?: return
                if (activity.isFinishing) {
                    return
                }
                // Posting to the main looper moves the upload, which reads views, onto the main
                // thread.
                Handler(Looper.getMainLooper()).post(ImageUploadRunnable(activity, this, bs))
            } else {
                val activity = activityRef.get() ?: return
                if (!activity.isFinishing) {
                    Handler(Looper.getMainLooper()).post { activity.onCompressFailed() }
                }
            }
        }
    }


}
