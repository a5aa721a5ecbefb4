/*
 * Runs a bottom-anchored dialog for writing a comment, reply or tip note with text, @mentions,
 * emoji and at most one picture. createContentView wires the views and click handlers, and
 * onActivityCreated fetches the activity-scoped view models, restores any cached draft and
 * observes their send results. A picked image comes back through onActivityResult, is compressed
 * into a copy on an IO coroutine, and is stored in sendImageFileData, which the text watcher, the
 * size check, the send handler and the draft cache all read. Handlers that use quickComViewModel
 * depend on onActivityCreated having run first. onDestroy writes the draft back into
 * QuickComViewModel unless editing, resets the shared flags and cancels every coroutine started
 * here.
 */
package com.renrorel.german.widget.dialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.createGradientDrawable as createRoundDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.calcVisibleRect as getVisibleRect
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Topic
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.common.ActionListener
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.ui.common.AtUserActivity
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.PhotoPicker2.PhotoPickerBuilder
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.course.viewModel.LessonViewModel
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.ToTaViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.WidgetEmoji
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions as ImageOptions
import com.werb.azure.Azure
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickCommentDialog : BaseFragmentDialog(), CoroutineScope {

    /**
     * Every factory function returns a new, unconfigured dialog, and FACTORY returns this
     * companion itself; callers set the public fields below before showing it.
     */
    companion object Factory {
        val FACTORY: Factory get() = this
        fun create() = QuickCommentDialog()
        fun newInstance() = create()
        fun loadDialog() = create()
    }

    /**
     * The lazy delegate keeps requireActivity from running before the fragment is attached.
     * Because the provider is keyed on the activity, this LessonViewModel is shared with other
     * fragments of the same activity.
     */
    private val lessonCommentViewModelLazy = lazy {
        ViewModelProvider(requireActivity()).get(LessonViewModel::class.java)
    }

    private val lessonCommentViewModel: LessonViewModel
        get() = lessonCommentViewModelLazy.value


    /**
     * Parent Job of every coroutine launched here, including the keyboard delays and the image
     * copy; onDestroy cancels it, so none of them touch views after destruction.
     */
    private val scope = Job()

    /**
     * Main dispatcher plus the Job, so launched blocks may update views directly and are cancelled
     * with the dialog.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scope

    /**
     * The one attached picture, or null when there is none. The send button state, the 10 MB
     * check, the send calls and the draft cache all read it.
     */
    private var sendImageFileData: FileData? = null

    /**
     * Set true by showEmoji and false when the input gains focus; it decides whether tapping the
     * emoji button opens the panel or brings back the keyboard.
     */
    private var emojiVisible = false

    /**
     * Taken from the picker result; it controls how compressImage treats the picture and is passed
     * on as "1" or "0" in the FileData.
     */
    private var isOriginalPic = false

    private lateinit var quickComViewModel: QuickComViewModel
    private lateinit var toTaViewModel: ToTaViewModel

    private lateinit var emojiWidget: WidgetEmoji

    private lateinit var uploadProgress: View



    /**
     * Set by the caller before showing. At send time isEditing wins, then a non-null topic selects
     * the QuickComViewModel comment or reply path, then a non-null replyToId selects the lesson
     * path; coterieId is the key for SingleCoterieCache lookups.
     */
    var replyToId: String? = null
    var lessonComment: LessonComment? = null
    var parentCommentId: String? = null
    var topic: Topic? = null
    var isEditing: Boolean = false
    var reply: CommentReply? = null
    var replyUser: UserInfo? = null
    var lessonId: String = ""
    var coterieId: String = ""

    /**
     * Full-width window pinned to the bottom edge, using the dialog slide animation style.
     */
    init {
        width = WindowManager.LayoutParams.MATCH_PARENT
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    private lateinit var etComInput: AtEditText
    private lateinit var ivDeleteComPic: View
    private lateinit var ivComLocalPic: ImageView

    private lateinit var goSend: TextView

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_quick_comment, container, false)
        val viewInputBg = view.findViewById<View>(R.id.viewInputBg)
        etComInput = view.findViewById(R.id.etComInput)
        ivDeleteComPic = view.findViewById(R.id.ivDeleteComPic)
        ivComLocalPic = view.findViewById(R.id.ivComLocalPic)
        emojiWidget = view.findViewById(R.id.emoji)
        uploadProgress = view.findViewById(R.id.uploadProgress)
        val goEmoji = view.findViewById<ImageView>(R.id.goEmoji)
        val goPic = view.findViewById<ImageView>(R.id.goPic)

        val goAt = view.findViewById<ImageView>(R.id.goAt)
        val goToTa = view.findViewById<ImageView>(R.id.goToTa)


        goSend = view.findViewById(R.id.goSend)

        // All styling and click wiring below runs only while an activity is attached; without one
        // the buttons get no listeners apart from send.
        activity?.let { act ->
            view.background = ColorDrawable(color(act, R.color.colorWindowGreyBg))
            viewInputBg.background = act.createRoundDrawable(
                act.dp2pxFloat(8f),
                color(act, R.color.colorInputBg)
            )

            // Only a cached coterie whose space has a theme color styles the send button here and
            // starts it disabled at 0.4 alpha. The text watcher and the image and mention handlers
            // enable it later.
            SingleCoterieCache.instance.getCoterie(coterieId)?.let { response ->
                response.space?.let { space ->
                    val themeColor = space.theme_color
                    if (themeColor != null) {
                        // A normal send uses a gradient built from the space theme color, and
                        // editing mode uses the fixed two-color gradient.
                        goSend.background =
                            if (!isEditing)
                                act.createGradientDrawable(
                                    act.dp2pxFloat(16f),
                                    themeColor.covert(),
                                    GradientDrawable.Orientation.LEFT_RIGHT
                                )
                            else {
                                act.createGradientDrawable(
                                    act.dp2pxFloat(16f),
                                    intArrayOf(
                                        color(R.color.color_00BCB8),
                                        color(R.color.color_00E4BD)
                                    ),
                                    GradientDrawable.Orientation.LEFT_RIGHT
                                )
                            }


                        goSend.alpha = 0.4f
                        goSend.isEnabled = false
                    }

                }
            }


            val drawEmoji = getSvgDrawable(act, R.drawable.svg_emoji)
            val drawKeyboard = getSvgDrawable(act, R.drawable.svg_keyboard)

            emojiWidget.bindInput(
                etComInput, childFragmentManager
            )

            goEmoji.background = drawEmoji

            // While the emoji panel is showing, focusing the input fires the focus listener, which
            // hides the panel. The keyboard is then forced open after a 200 ms delay. Otherwise
            // the tap opens the panel.
            goEmoji.setOnClickListener {
                if (emojiVisible) {
                    if (etComInput.requestFocus()) {
                        launch {
                            delay(200)
                            val inputManager = act
                                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            if (inputManager == null) {
                                return@launch
                            }
                            inputManager.showSoftInput(
                                etComInput, InputMethodManager.SHOW_FORCED
                            )
                        }
                    }
                } else {
                    showEmoji()
                }
            }

            // The hint prefers replyUser's nickname over the reply author's and uses an empty name
            // when both are missing. A lessonComment replaces the hint with its member's nickname.
            etComInput.hint = if (reply == null) {
                string(act, R.string.what_to_say)
            } else {
                "${string(act, R.string.replay_who)  .format(replyUser?.nickname?:reply?.author?.nickname?:"") }:"
            }
            if (lessonComment != null) {
                etComInput.hint =
                    "${string(act, R.string.replay_who).format(lessonComment?.memberInfo?.nickname?:"")}:"
            }

            etComInput.addTextChangedListener(commentWatcher)
            // AtEditText calls onAction; the chosen user comes back in onActivityResult under the
            // at-user request code.
            etComInput.setInputListener(object : ActionListener {
                override fun onAction() {
                    // 回复评论不能@
                    if (replyToId == null) {
                        SingleCoterieCache.instance.getCoterie(coterieId)?.let {
                            it.space?.let { it1 ->
                                AtUserActivity.Launcher.start(
                                    this@QuickCommentDialog, RequestCodes.getAtUserRequest(), it1
                                )
                            }
                        }
                    }
                }
            })

            // Gaining focus clears emojiVisible and hides the panel; the button then shows the
            // emoji icon on focus and the keyboard icon without focus, matching what a tap will
            // open.
            etComInput.setOnFocusChangeListener { _, hasFocus ->
                logDebug(
                    QuickCommentDialog::class.java.simpleName, "etComInput hasFocus=$hasFocus"
                )

                if (hasFocus) {
                    emojiVisible = false
                    hideEmoji()
                    goEmoji.background = drawEmoji
                } else {
                    goEmoji.background = drawKeyboard
                }
            }

            // Only after both storage permissions are granted does the picker open, limited to one
            // photo. Its result arrives in onActivityResult under the pick request code.
            goPic.setOnClickListener {
                Azure(act).permissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ).subscribe {
                    if (it) {
                        PhotoPickerBuilder(this, coterieId)
                            .setMaxCount(1)
                            .setShowCamera(true)
                            .setSpanCount(3)
                            .setPreview(true)
                            .start()
                    }
                }.request()
            }

            // Removing the picture reruns the watcher by hand, so the send button disables itself
            // when the text is also empty.
            ivDeleteComPic.setOnClickListener {
                sendImageFileData = null

                ivDeleteComPic.visibility = View.GONE
                ivComLocalPic.visibility = View.GONE
                commentWatcher.afterTextChanged(etComInput.text)
            }

            goAt.setOnClickListener {
                etComInput.append("@")
            }

        }
        // Mentions are hidden for lesson replies, matching the replyToId check in onAction.
        replyToId?.let {
            goAt.setVisible(false)
        }

        if (isEditing) {
            goSend.text = string(R.string.finish)
            goToTa.visibility = View.GONE
        } else {
            // A null tip_allowed counts as allowed. The tip button shows only when the replied-to
            // author isn't the current member, no replyUser or replyToId is set, and the topic
            // author isn't the current member unless a reply is set. Example: your own topic with
            // reply == null gives equal true, so it is hidden.
            val tipAllowed = SingleCoterieCache.instance.getCoterie(coterieId)
                ?.tip_allowed
            val equal = (topic?.author?.id) == SingleCoterieCache.instance.getCoterie(
                coterieId
            )?.me?.id
            val equal2 =
                (reply?.author?.id) == SingleCoterieCache.instance.getCoterie(coterieId)?.me?.id
            goSend.text = string(R.string.send)
            goToTa.visibility =
                if (tipAllowed != false && !equal2 && replyUser == null && (!equal || reply != null) && replyToId == null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // The current draft is stored in QuickComViewModel before the tip dialog opens as a
            // child with keepComment set. toTaViewModel.sendSuccess later dismisses this dialog.
            goToTa.setOnClickListener {
                hideKeyboard()
                quickComViewModel.cacheImage(sendImageFileData)
                quickComViewModel.cacheText(SpannableString(etComInput.text))
                this@QuickCommentDialog.activity?.let {
                    val dialog = ToTaDialog.factory.create()
                    dialog.targetId = coterieId
                    dialog.topic = topic
                    dialog.reply = reply
                    dialog.keepComment = true
                    dialog.show(childFragmentManager, "dialog")
                }
            }

        }

        // The guards run in order: rapid repeat taps, the login and phone check (which aborts when
        // it returns true), an upload already in progress, and HTML longer than 5000 characters.
        goSend.setOnClickListener {
            if (isRapidClick()) return@setOnClickListener
            if (checkLoginAndBindPhone(context as AppCompatActivity)) {
                return@setOnClickListener
            }
            if (uploadProgress.isVisible) {
                return@setOnClickListener
            }

            val htmlText = etComInput.getHtmlText()
            if (htmlText.length > 5000) {
                ToastUtils.showToast(string(R.string.comment_too_long))
                return@setOnClickListener
            }

            // The file size is read on the IO dispatcher, and the result is handled back on Main.
            // An oversized picture stops the send with a toast.
            launch {
                val sizeOverLimit = async(Dispatchers.IO) {
                    isImageOverLimit()
                }.await()
                if (sizeOverLimit) {
                    activity?.let {
                        ToastUtils.toast(it, string(R.string.upload_pic_limit))
                    }
                    return@launch
                }

                // Editing sends nothing; it only stores the text and image in QuickComViewModel
                // for the caller to read, then closes.
                if (isEditing) {
                    quickComViewModel.cacheImage(sendImageFileData)
                    quickComViewModel.cacheText(SpannableString(etComInput.text))
                    dismiss()
                } else if (topic != null) {
                    // The progress view stays visible until the sendSuccess observer hides it, and
                    // its visibility also blocks repeated sends in the guard above.
                    uploadProgress.visibility = View.VISIBLE
                    if (reply != null) {
                        quickComViewModel.sendReply(
                            coterieId, reply!!, htmlText, sendImageFileData, replyUser?.id
                        ).bindToFragmentLifecycle(this@QuickCommentDialog)
                    } else {
                        quickComViewModel.sendComment(
                            coterieId,
                            topic!!,
                            htmlText,
                            sendImageFileData
                        ).bindToFragmentLifecycle(this@QuickCommentDialog)
                    }
                } else if (replyToId != null) {
                    uploadProgress.visibility = View.VISIBLE
                    // For a lesson comment, the code first tries replyToComment; when that returns
                    // null, the same text and image are posted as a plain lesson comment on
                    // replyToId.
                    if (lessonComment != null) {
                        val comment = lessonCommentViewModel.replyToComment(
                            coterieId,
                            replyToId!!, lessonId, htmlText, parentCommentId, sendImageFileData
                        )
                        if (comment == null) {
                            lessonCommentViewModel.postLessonComment(
                                coterieId,
                                replyToId!!, htmlText, sendImageFileData
                            )
                        }
                    } else {
                        lessonCommentViewModel.postLessonComment(
                            coterieId,
                            replyToId!!, htmlText, sendImageFileData
                        )
                    }
                }
            }
        }
        return view
    }

    /**
     * The view models are resolved here, after createContentView, so the lateinit fields exist
     * before any observer or lifecycle callback uses them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this@QuickCommentDialog.activity?.let { act ->
            quickComViewModel = ViewModelProvider(act).get(QuickComViewModel::class.java)
            toTaViewModel = ViewModelProvider(act).get(ToTaViewModel::class.java)

            // The cached draft text is restored with the cursor moved to its end.
            quickComViewModel.cachedText.value?.let {
                etComInput.setText(it)
                etComInput.setSelection(it.length)
            }


            // A cached picture is restored only when its path is non-empty. The file is loaded by
            // file URI and the send button is enabled.
            quickComViewModel.cachedImage.value?.let { img ->
                if (!img.filePath.isNullOrEmpty()) {
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE
                    sendImageFileData = img
                    Glide.with(act)
                        .load(Uri.parse("file://" + img.filePath))
                        .apply(ImageOptions.errorOptions)
                        .into(ivComLocalPic)

                    goSend.alpha = 1f
                    goSend.isEnabled = true
                }
            }

            // Any result hides the progress view. On success the draft is cleared before
            // dismissing, so onDestroy caches an empty draft instead of the text just sent.
            quickComViewModel.sendSuccess.observe(viewLifecycleOwner, Observer {
                uploadProgress.visibility = View.INVISIBLE
                if (it == true) {
                    sendImageFileData = null
                    etComInput.text?.clear()
                    dismiss()
                }
            })

            // A successful tip send clears the draft in the same way and closes this dialog as
            // well.
            toTaViewModel.sendSuccess.observe(viewLifecycleOwner, Observer {
                if (it == true) {
                    sendImageFileData = null
                    etComInput.text?.clear()
                    dismiss()
                }
            })


           // Any change to the lesson flag hides the progress view, and a true value clears the
           // draft and dismisses.
           lessonCommentViewModel.loading.observe(viewLifecycleOwner,Observer{
               uploadProgress.visibility = View.INVISIBLE
               if (it == true) {
                   sendImageFileData = null
                   etComInput.text?.clear()
                   dismiss()
               }
           })
        }




        // A touch-down outside the decor view's visible rectangle hides the keyboard. Returning
        // false lets the event continue to normal handling.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            logDebug(
                QuickCommentDialog::class.java.simpleName,
                "setOnTouchListener"
            )
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val viewVisibleRect = v.getVisibleRect()
                    logDebug(
                        QuickCommentDialog::class.java.simpleName,
                        "viewVisibleRect=$viewVisibleRect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                    )

                    if (!viewVisibleRect.contains(
                            event.rawX.toInt(), event.rawY.toInt()
                        )
                    ) {
                        hideKeyboard()
                    }

                }
            }

            false
        }


    }

    /**
     * Each resume refocuses the input and forces the keyboard open after 200 ms. The activity
     * check covers a detach during that delay.
     */
    override fun onResume() {
        super.onResume()

        logDebug(this::class.java.simpleName, "onResume")
        if (etComInput.requestFocus()) {
            launch {
                delay(200)
                if (activity == null) {
                    return@launch
                }
                val inputManager = activity!!
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                if (inputManager == null) {
                    return@launch
                }
                inputManager.showSoftInput(
                    etComInput, InputMethodManager.SHOW_FORCED
                )
            }
        }

    }

    override fun onPause() {
        super.onPause()
        logDebug(this::class.java.simpleName, "onPause")
    }

    /**
     * The parent fragment gets onPause when this dialog attaches and onResume when it detaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }


    /**
     * The keyboard is hidden before the window goes away.
     */
    override fun dismiss() {
        hideKeyboard()
        super.dismiss()
        logDebug(this::class.java.simpleName, "dismiss")
    }

    /**
     * In editing mode the draft is cached only by the finish button, so closing any other way
     * leaves the earlier cache unchanged.
     */
    override fun onDestroy() {
        if (!isEditing) {
            quickComViewModel.cacheImage(sendImageFileData)
            quickComViewModel.cacheText(SpannableString(etComInput.text))
        }

        // Submitting state and the lesson loading flag are reset on destroy because both view models
        // outlive this dialog.
        quickComViewModel.setSubmitting(false)
        this@QuickCommentDialog.lessonCommentViewModel.loading.value = false

        // Cancelling the Job stops pending keyboard delays and any unfinished image copy before
        // the views are released.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Only the first returned path is used. A missing intent or an empty path list ends the method
     * without changing the attached picture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logDebug("quickCommentDialog", "===onActivityResult===")
        if (requestCode == PhotoPickerKeys.getPickRequestCode()) {
            if (data == null) {
                return
            }

            var filePath = (data.getSerializableExtra(PhotoPickerKeys.getResultPathsKey()) as? ArrayList<String>)
                ?.firstOrNull() ?: return

            isOriginalPic = data.getBooleanExtra(PhotoPickerKeys.getIsOriginalKey(), false);


            // On IO the copy path is built from the external image directory, the source base name
            // and an extension derived from its MIME type. Non-GIF files are compressed into that
            // copy, and GIFs keep their original path.
            launch(Dispatchers.IO) {
                val appContext = MyApp.instance
                val externalCacheDir = appContext.getExternalImgDir()
                val extension = EditorFileUtils.getExtensionForContentType(
                    EditorFileUtils.getMimeType(filePath))
                val copyPath = externalCacheDir + "/" + EditorFileUtils.getFileNameWithoutExtension(filePath) + "." + extension
                if (!EditorFileUtils.isGifFile(filePath)) {
                    EditorFileUtils.compressImage(filePath, copyPath , isOriginalPic)
                }
                // The code switches back to the dialog's Main context to swap the path, build the
                // FileData with the original flag, preview the picture and enable sending.
                withContext(this@QuickCommentDialog.coroutineContext) {
                    if (!EditorFileUtils.isGifFile(filePath)) {
                        filePath = copyPath
                    }
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE
                    sendImageFileData = EditorFileUtils.createLocalFileData(filePath, if (isOriginalPic) "1" else "0")
                    GlideLoader.with(this@QuickCommentDialog)
                        .load(Uri.parse("file://" + filePath))
                        .apply(ImageOptions.errorOptions)
                        .into(ivComLocalPic)

                    goSend.alpha = 1f
                    goSend.isEnabled = true
                }
            }
        } else if (requestCode == RequestCodes.getAtUserRequest()) {
            if (resultCode == Activity.RESULT_OK) {
                val obj = data?.getSerializableExtra(KeyConstants.getUserInfo()) as? UserInfo
                obj?.let {
                    etComInput.insertMention(coterieId, it)
                    goSend.alpha = 1f
                    goSend.isEnabled = true
                }

            }
        }
    }

    private fun showEmoji() {
        emojiVisible = true

        emojiWidget.showPanel()
    }

    private fun hideEmoji() {
        emojiWidget.hidePanel()
    }

    // Images larger than 10 MB are rejected
    private fun isImageOverLimit(): Boolean {
        val fileData = sendImageFileData ?: return false
        if (fileData.filePath.isNullOrEmpty()) {
            return false
        }
        val file = File(fileData.filePath)
        var fis: FileInputStream? = null
        val size = try {
            fis = FileInputStream(file)
            fis.channel.size()
        } catch (e: Exception) {
            file.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
            }
        }
        return size > 10 * 1024 * 1024
    }

    /**
     * Sending is enabled when there is text or a picture with a non-empty path, and otherwise it
     * is dimmed to 0.4 alpha. ivDeleteComPic also calls afterTextChanged directly.
     */
    private val commentWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun afterTextChanged(p0: Editable?) {
            if (p0.isNullOrEmpty() && (sendImageFileData == null || sendImageFileData!!.filePath.isNullOrEmpty())) {
                goSend.alpha = 0.4f
                goSend.isEnabled = false

            } else {
                goSend.alpha = 1f
                goSend.isEnabled = true
            }
        }
    }
}
