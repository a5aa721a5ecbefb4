/*
 * Collects a name, a theme colour, an optional icon and a free or paid choice for a new space,
 * then either posts the create request or passes it to the pay-mode screen. The name watcher and
 * onPageFinished enable the submit control only for a name of 1 to 16 characters. The avatar
 * dialog starts the camera or the gallery, and either result goes through CropImageActivity before
 * the cropped path lands in iconPath. Tapping submit runs postSpace, which compresses the icon off
 * the main thread, builds the request with createRequest and routes it by payInfoChecked. A paid
 * space first needs a login-method check that may park the request in pendingRequest until
 * wxBindSuccessEvent resumes it, while a created space posts a CoterieHolder event and opens
 * NewHomeActivity.
 */
package com.renrorel.german.ui.home.creation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.api.request.PostCreateSpaceRequest
import com.renrorel.german.extension.*
import com.renrorel.german.model.ColorType
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.model.TitleColor
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.proxy.ShareHelper
import com.renrorel.german.proxy.startBindWx
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.CoterieHolder
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressImageFile
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.card.ThemeColorHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaTaskListener
import com.calnonex.koala.koalahttp.KoalaRequest
import com.werb.azure.Azure
import java.io.File
import kotlinx.android.synthetic.main.activity_create_space_name.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.werb.glideman.RoundTransformation
import okhttp3.MediaType
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isNotFastClick as isValidClick
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.extension.safeText as textString
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.addKeyboardChangeListener
import com.renrorel.german.model.title
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine

class CreateSpaceNameActivity : AppBaseActivity() {

    /**
     * Created on first access and used only by colors() to fetch the theme colours.
     */
    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Set in onCreate from the intent extra, or empty when absent; createRequest leaves out
     * category_id when it is empty.
     */
    private lateinit var categoryId: String
    /**
     * Holds the picked or captured source path until a crop result replaces it with the cropped
     * path; a non-null value makes postSpace compress and send an icon.
     */
    private var iconPath: String? = null
    /**
     * Taken from the tapped colour and sent only on the paid path; selecting the default colour in
     * colors() does not set it, so it stays null until a colour is tapped.
     */
    private var elementColor: String? = null
    /**
     * Defaults to the first fetched colour's id in colors() and is sent as theme_color_id.
     */
    private var themeColorId: String? = null
    private var avatarDialog: ListDialog? = null
    private var payInfoChecked: Boolean = false
    /**
     * The request parked while the user binds a login method; wxBindSuccessEvent acts only when
     * this is non-null.
     */
    private var pendingRequest: PostCreateSpaceRequest? = null
    private val colorAdapter = MoreAdapter()
    private val cropFileName = "crop.png"
    /**
     * Name of the camera output file in the external image directory; it is saved in
     * onSaveInstanceState because the TAKE_PHOTO result rebuilds the file from it, even if the
     * activity was recreated meanwhile.
     */
    private var captureFileName = ""
    /**
     * Snapshot of the name before each edit, which the watcher restores when an edit makes the
     * name too long.
     */
    private var nameText = ""
    /**
     * Filled in the same order as the colour adapter, so colorClickListener can index it by
     * adapter position.
     */
    private val themeColors = arrayListOf<ThemeColor>()
    /**
     * A single drawable tinted with the selected colour and shown behind the pay check mark when
     * the paid option is on.
     */
    private val checkBackground =
            MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_name)
        // Restores the capture file name before any activity result can be delivered, so a photo
        // taken before recreation is still found.
        savedInstanceState?.getString("captureFileName")?.let { captureFileName = it }
        categoryId = intent.getStringExtra(KeyConstants.KEY_CATEGORY_ID) ?: ""
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        iconLayout.setOnClickListener { avatarDialog?.show(supportFragmentManager, "avatarDialog") }
        // Starts in the free state, so the submit label reads "finish" and the check mark is
        // hidden.
        updatePayState(false)
        // Runs the length check on the empty name, which disables the submit control until a valid
        // name is typed.
        onPageFinished()
        midTitle.text = string(R.string.create_space)
        this.name.addTextChangedListener(nameWatcher)
        descLayout.setOnClickListener {
            // A tap starts a submit only when isValidClick accepts it.
            if (it.isValidClick()) postSpace()
        }
        this.colorLayout.addItemDecoration(ColorItemDecoration())
        // Builds the avatar dialog once; the icon tap uses a safe call, so it does nothing while
        // the dialog is null.
        showAvatarMenu()

        payInfoLayout.setOnClickListener {
            if (payInfoChecked) {
                updatePayState(false)
            } else {
                updatePayState(true)
            }
        }

        // colorClickListener is a property initialised at construction, so it exists before this
        // registration runs.
        colorAdapter.register(RegisterItem(R.layout.layout_coterie_color, ThemeColorHolder::class.java,
                colorClickListener))
        colorAdapter.attachTo(colorLayout)

        // The name field holds focus and shows its cursor while the keyboard is open, and drops
        // both when it closes.
        observeKeyboard((this.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)) { isOpen ->
            if (!isOpen) {
                this@CreateSpaceNameActivity.name.clearFocus()
                this@CreateSpaceNameActivity.name.isCursorVisible = false
            } else {
                this@CreateSpaceNameActivity.name.requestFocus()
                this@CreateSpaceNameActivity.name.isCursorVisible = true
            }
        }
        // Loads the colours asynchronously; the list stays empty until the fetch succeeds.
        colors()
        // The pay toggle is wired above but hidden here, so its listener fires only once the
        // layout is made visible.
        this.payInfoLayout.setVisible(false)
    }

    /**
     * Switches the submit label, the toggle styling and the text between the paid state ("next
     * step") and the free state ("finish"), and is the only writer of payInfoChecked.
     */
    private fun updatePayState(checked: Boolean) {
        if (checked) {
            midDesc.text = string(R.string.next_step)
            // Clearing the background first makes the view take the shared drawable anew, even
            // when it already held it, so a fresh tint shows.
            info_check_bg.background = null
            info_check_bg.background = checkBackground
            payInfoLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)
            info_check.visibility = View.VISIBLE
            payInfo.text = string(R.string.pay_no_can_to_free)
            payInfo.setTextColor(color(R.color.color_F9AA00))
            payInfoChecked = true
        } else {
            midDesc.text = string(R.string.finish)
            payInfoLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check.visibility = View.GONE
            payInfo.text = string(R.string.free_can_to_pay)
            payInfo.setTextColor(color(R.color.colorAssistText))
            payInfoChecked = false
        }
    }

    /**
     * Every finish call, from the toolbar or after the pay-mode result, plays the same exit
     * animation.
     */
    override fun finish() {
        super.finish()
        // 后退动画
        overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("captureFileName", captureFileName)
    }

    /**
     * Results other than RESULT_OK are ignored. A gallery pick or a camera shot leads to a crop,
     * the crop result sets the icon, and a finished pay-mode screen closes this one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.PICK_IMAGE) {
                if (data == null) {
                    return
                }
                val uri = data.data
                // Resolves the gallery Uri to a file path; an empty path stops here and no crop
                // starts.
                iconPath = this.getAlbumPhotoPath(uri)
                if (TextUtils.isEmpty(iconPath)) {
                    return
                }
                CropImageActivity.start(
                        this, iconPath!!, RequestCodes.CROP_IMAGE, cropFileName, CropImageActivity.modeFirst)
            } else if (requestCode == RequestCodes.TAKE_PHOTO) {
                // The photo is read from the file passed as EXTRA_OUTPUT in takePhoto, not from
                // the result intent.
                val file =
                        File(getExternalImgDir(this), captureFileName)
                iconPath = file.absolutePath
                if (!file.exists()) {
                    return
                }
                if (TextUtils.isEmpty(iconPath)) {
                    return
                }
                CropImageActivity.start(
                        this, iconPath!!, RequestCodes.CROP_IMAGE, cropFileName, CropImageActivity.modeFirst)
            } else if (requestCode == RequestCodes.CROP_IMAGE) {
                if (data == null) {
                    return
                }
                val imagePath = data.getStringExtra(KeyConstants.KEY_IMAGE_PATH)
                if (TextUtils.isEmpty(imagePath)) {
                    return
                }
                // Memory and disk caching are skipped because each crop is asked to write under
                // the same cropFileName, so a cached copy could show an earlier image.
                GlideLoader.get(this)
                        .load(Uri.fromFile(File(imagePath!!)))
                        .transform(RoundTransformation(10f))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(icon)
                // From here on postSpace compresses the cropped file rather than the source
                // picture.
                iconPath = imagePath
            } else if (requestCode == RequestCodes.CREATE_PAY_MODE) {
                // The pay-mode screen has completed the creation, so this screen reports OK to its
                // caller and closes.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Shows loading first. With an icon, the image is compressed on a worker thread into temp.jpg,
     * and the rest is posted back to the main looper because it touches views. The paid path
     * clears loading and opens pay mode, while the free path sends the request and leaves loading
     * to the response. For example, with no icon and the paid option off, createRequest(null) goes
     * straight to the network with no icon part.
     */
    private fun postSpace() {
        loading(true)
        val path = iconPath
        if (path != null) {
            // 在子线程压缩图标，再回到主线程提交
            val thread = Thread {
                val bytes =
                        compressImageFile(path, "${getExternalImgDir(this)}/temp.jpg", 1024, 1024, 100)
                Handler(mainLooper).post {
                    val request = createRequest(bytes)
                    if (payInfoChecked) {
                        loading(false)
                        routeToPayMode(request)
                    } else {
                        postSpace(request)
                    }
                }
            }
            thread.start()
        } else {
            if (payInfoChecked) {
                loading(false)
                routeToPayMode(createRequest(null))
            } else {
                postSpace(createRequest(null))
            }
        }
    }

    /**
     * Does nothing when there is no session user or no login_methods, and loading has already been
     * cleared by then. Without a "wechat" entry the request is parked and binding starts.
     * Otherwise kind = pay and join_mode = free are added before the request is handed to
     * CreateSpacePayModeActivity.
     */
    private fun routeToPayMode(q: PostCreateSpaceRequest) {
        SessionStore.user?.also { user ->
            user.login_methods?.also { loginMethod ->
                if (!loginMethod.contains("wechat")) {
                    pendingRequest = q
                    startBindWx(bindWx = true)
                } else {
                    q.AddParam("kind", KindMode.pay.name)
                    q.AddParam("join_mode", JoinMode.free.name)
                    CreateSpacePayModeActivity.start(this, q, RequestCodes.CREATE_PAY_MODE)
                }
            }
        }
    }

    /**
     * Caps the name at 16 characters by the snapshot taken before each edit. Typing into "abc"
     * until it becomes 17 characters restores "abc". Pasting 20 characters into an empty field
     * keeps the first 16. Lengths count UTF-16 units, so an emoji can use two.
     */
    private val nameWatcher = object : TextWatcher {
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            nameText = s.toString()
        }

        override fun afterTextChanged(s: Editable?) {
            s?.also {
                // 名称最多 16 个字
                if (s.length > 16) {
                    if (nameText.isBlank()) {
                        // setText calls the watcher again, but the new text is at most 16
                        // characters long, so the nested call only re-runs onPageFinished.
                        name.setText(s.subSequence(0, 16))
                        name.moveCursorToEnd()
                    } else {
                        name.setText(nameText)
                        name.moveCursorToEnd()
                    }
                }
                onPageFinished()
            }
        }
    }

    /**
     * Enables submit only for 1 to 16 characters, so 0 characters disable it, 16 enable it and 17
     * disable it. The views are touched only when the enabled state actually changes.
     */
    private fun onPageFinished() {
        val length = this.name.textString().length
        val enable = !(1 > length || 16 < length)
        if (descLayout.isEnabled != enable) {
            descLayout.isEnabled = enable
            midDesc.setTextColor(
                    ContextCompat.getColor(
                            this, if (enable) R.color.colorToolBarText else R.color.color_4D333333))
        }
    }

    /**
     * Reads the ThemeColor from the view tag, marks only the tapped position as checked, and
     * redraws the list.
     */
    private val colorClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            val themeColor = view.tag as ThemeColor
            themeColorId = themeColor.id
            elementColor = themeColor.element_color
            colorAdapter.list.forEach {
                (it as? ThemeColor)?.let { color ->
                    color.check = colorAdapter.list.indexOf(color) == i
                }
            }
            colorAdapter.notifyDataSetChanged()
            // Tints the shared check background; this relies on themeColors matching the adapter
            // order, since both are filled in colors().
            themeColors[i].also {
                checkBackground.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
            }
            // Calls updatePayState with the unchanged state, only so that the newly tinted
            // background is applied again.
            updatePayState(payInfoChecked)
        }
    }

    private val menuClickListener = object : MoreClickListener() {
        // Chooses the action by comparing the tapped title with the menu strings, so each label
        // must match the string used in showAvatarMenu. A denied permission does nothing.
        override fun onItemClick(view: View, i: Int) {
            avatarDialog?.dismiss()
            val menu = view.tag as TitleColor
            val title = menu.title
            if (title == string(R.string.take_photo)) {
                Azure(this@CreateSpaceNameActivity)
                        .permissions(Manifest.permission.CAMERA)
                        .subscribe { granted -> if (granted) takePhoto() }
                        .request()
            } else if (title == string(R.string.album)) {
                Azure(this@CreateSpaceNameActivity)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe { granted -> if (granted) clearFloatAudio() }
                        .request()
            } else if (title == string(R.string.cancel)) {
                avatarDialog?.dismiss()
            }
        }
    }

    /**
     * Deletes the previous capture file, if any, then names a new capture_<millis>.jpg, so each
     * shot gets a fresh file and earlier ones are not kept.
     */
    private fun takePhoto() {
        if (!TextUtils.isEmpty(captureFileName)) {
            val f =
                    File(getExternalImgDir(this), captureFileName)
            if (f.exists() && f.isFile)
                f.delete()
        }

        captureFileName = "capture_${System.currentTimeMillis()}.jpg"
        val actualFile = File(getExternalImgDir(this), captureFileName)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes to this content Uri, and the TAKE_PHOTO branch in onActivityResult
        // later reads the same file back.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                getUriForFile(actualFile))
        startActivityForResult(intent,
                RequestCodes.TAKE_PHOTO)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change)
    }

    private fun clearFloatAudio() {
        // Opens the system picker over external images; the choice returns under PICK_IMAGE.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.PICK_IMAGE)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change)
    }

    /** 选择头像菜单 */
    private fun showAvatarMenu() {
        // Builds the items in this order: take photo, album, a divider added by loadLine, and
        // cancel in a muted colour. Every item routes its taps through menuClickListener.
        avatarDialog = ListDialog.newInstance().let {
            it.adapter().register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java,
                    menuClickListener))

            it.adapter().let { adapter ->
                adapter.loadData(TitleColor(string(R.string.take_photo)))
                adapter.loadData(TitleColor(string(R.string.album)))
                it.loadLine(adapter)
                adapter.loadData(
                        TitleColor(string(R.string.cancel),
                                color(R.color.color_758C94))
                )
            }

            it
        }
    }

    /** 下载所有主题颜色 */
    private fun colors() {
        // Only a success callback is given. An empty result leaves themeColorId null, and
        // otherwise the first colour is preselected and each item gets the list size and
        // ColorType.CREATE before it is loaded.
        coteOperationViewModel.fetchSpaceColors(success = {
            if (it.theme_colors.isNotEmpty()) {
                themeColors.addAll(it.theme_colors)
                // 默认颜色
                themeColorId = it.theme_colors[0].id
                it.theme_colors[0].check = true
                it.theme_colors.forEach { themeColor ->
                    colorAdapter.loadData(themeColor.apply {
                        size = it.theme_colors.size
                        this.type = ColorType.CREATE
                    })
                }
            }
        })
    }

    /**
     * 创建圈子请求
     *
     * @param bytes 图标
     * @return PostCreateSpaceRequest 创建圈子请求
     */
    private fun createRequest(bytes: ByteArray?): PostCreateSpaceRequest {
        // Always adds name, theme_color_id, kind = free and join_mode = free, plus category and
        // invitation code when present. On the paid path the icon bytes and elementColor are
        // stored on the request for the pay-mode screen. On the free path the bytes go out as a
        // multipart "icon" part named avatar<millis>.png.
        val request = PostCreateSpaceRequest()
        request.AddParam("name", name.text.toString())
        request.AddParam("theme_color_id", themeColorId)
        if (categoryId.isNotEmpty()) {
            request.AddParam("category_id", categoryId)
        }
        request.AddParam("kind", KindMode.free.name)
        request.AddParam("join_mode", JoinMode.free.name)
        intent.getStringExtra("inviteCode")?.let { inviteCode ->
            request.AddParam("invitation_code", inviteCode)
        }
        if (payInfoChecked) {
            bytes?.let { request.bytes = it }
            request.color = elementColor
        } else {
            bytes?.let {
                request.AddAttachment("icon", "avatar" + System.currentTimeMillis() + ".png", RequestBody.create(
                        MediaType.parse("image/png"), it))
            }
        }
        return request
    }

    /** 调用创建圈子接口 */
    private fun postSpace(request: PostCreateSpaceRequest) {
        // Sends the request under the id create_space. A non-null Coterie leads to createSuccess,
        // a null one shows the server message as a toast, and loading is cleared in both cases.
        val requestData = KoalaRequest.RequestBuilder().apply {
            setRequest(request)
            setId("create_space")
            setListener(object : KoalaTaskListener<Coterie, PostCreateSpaceRequest>() {
                override fun onResponse(t: Coterie?, request: PostCreateSpaceRequest?, code: Int, msg: String?) {
                    if (t != null) {
                        createSuccess(t)
                    }
                    if (t == null) {
                        msg.showToast()
                    }
                    loading(false)
                }
            })
        }.build()
        requestData.execute()
    }

    private fun createSuccess(coterie: Coterie) {
        // The CoterieHolder event tells subscribers about the new space, and the home screen then
        // opens after a 200 ms delay.
        CoterieHolder(coterie).also {
            EventBus.getDefault().post(it)
        }
        GlobalScope.launch {
            delay(200)
            NewHomeActivity.start(this@CreateSpaceNameActivity)
        }
    }

    /**
     * Pads the colour list by 5dp between neighbours. In a list of three, item 0 gets only a right
     * gap, item 1 gets both and item 2 gets only a left gap. A single item gets only the right
     * gap, because position 0 is checked first.
     */
    inner class ColorItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            // Without a layout manager the item count cannot be read, so no offsets are set.
            if (parent.layoutManager == null) {
                return
            }
            val position = parent.getChildLayoutPosition(view)
            if (position == 0) {
                outRect.right = this@CreateSpaceNameActivity.dp2px(5f)
            } else if (position == parent.layoutManager!!.itemCount - 1) {
                outRect.left = this@CreateSpaceNameActivity.dp2px(5f)
            } else {
                outRect.left = dp2px(5f)
                outRect.right = dp2px(5f)
            }
        }
    }

    companion object {
        /**
         * A requestCode of -1 starts the screen without expecting a result; any other value starts
         * it for a result.
         */
        fun start(
                activity: Activity,
                categoryId: String?,
                requestCode: Int,
                inviteCode: String?
        ) {
            val intent = Intent(activity, CreateSpaceNameActivity::class.java)
            intent.putExtra(KeyConstants.KEY_CATEGORY_ID, categoryId)
            intent.putExtra("inviteCode", inviteCode)
            if (requestCode == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
            // 加入动画
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxBindSuccessEvent(event: ShareHelper) {
        Log.d("MyEventBus", "${javaClass.name} WxBindSuccessEvent $event")
        pendingRequest?.also {
            ToastUtils.show(this, string(R.string.already_bind))
            routeToPayMode(it)
        }
    }

}

/**
 * Tells [block] whether the soft keyboard is open over [root], on every layout of the window.
 */
private fun observeKeyboard(root: View, block: (Boolean) -> Unit) {
    // The listener reports whether the keyboard is hidden, so the flag is inverted into "open"
    // before it reaches block.
    root.addKeyboardChangeListener { hidden -> block(!hidden) }
}
