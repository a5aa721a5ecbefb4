/*
 * A base DialogFragment whose subclasses supply the content view. onCreateView first configures
 * the window from width, height, gravity, offsets, animations and the outside-touch setting, then
 * builds the view and passes it to viewListener. show is overridden: it returns early if the
 * activity is finishing, the manager is destroyed or the dialog is already added, and otherwise
 * commits the add immediately. A companion list shared by all instances tracks the dialogs that
 * have views, so that stacked dialogs dim the host window.
 */
package com.renrorel.german.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renrorel.german.extension.dp2px
import com.renrorel.german.network.RxLifeCycleObserver
import com.renrorel.german.utils.setBackgroundAlpha
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

abstract class BaseFragmentDialog : DialogFragment() {

    /**
     * Assigned in onAttach; reading it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    /** The context the dialog was attached with (subclasses read it under this name). */
    val attachedContext: Context get() = mContext

    /**
     * 左右位移量
     */
    private var offsetX = 0

    /**
     * 上下位移量
     */
    private var offsetY = 0

    /**
     * Null leaves the window's default animations in place.
     */
    var windowAnimations: Int? = null


    var backgroundEnabled = false
    /**
     * When false, configureWindow also installs BackKeyListener, so back presses do not close the
     * dialog.
     */
    var canceledOnTouchOutside = true
    var emitter: ObservableEmitter<View>? = null
    private var contentView: View? = null
    var viewListener: ((view: View) -> Unit)? = null
    var showListener: (() -> Unit)? = null
    var dismissListener: (() -> Unit)? = null

    /**
     * 不允许返回键事件
     */
    private val keyListener = BackKeyListener()


    /**
     * 弹窗的生命周期观察者
     */
    private val lifeCycleObserverLazy = lazy {
        // Keyed by this dialog's class and its hashCode string. The lazy delegate defers the
        // lookup until onCreate first reads lifeCycleObserver.
        RxLifeCycleObserver.getOrCreate(javaClass, hashCode().toString())
    }

    private val lifeCycleObserver by lifeCycleObserverLazy

    /**
     * Read only in configureWindow during onCreateView, so changes made after the view exists take
     * effect only when the view is recreated.
     */
    var width = ViewGroup.LayoutParams.WRAP_CONTENT
    var height = ViewGroup.LayoutParams.WRAP_CONTENT
    var gravity = Gravity.CENTER

    /** The window animations under the name some dialogs set them by. */
    var animationStyle: Int?
        get() = windowAnimations
        set(value) {
            windowAnimations = value
        }

    fun setDialogWidth(width: Int) {
        this.width = width
    }

    fun setDialogGravity(gravity: Int) {
        this.gravity = gravity
    }

    /**
     * 获取view的Observable
     */
    private val viewObservable = Observable.create<View> { emitter = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(lifeCycleObserver)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        configureWindow()
        contentView = createContentView(inflater, container, savedInstanceState)
        // The argument is evaluated only when viewListener is set, and in that case
        // createContentView must not return null, or !! throws.
        viewListener?.invoke(contentView!!)
        return contentView
    }

    override fun onStart() {
        // Any Exception thrown by the superclass onStart is caught and ignored.
        try {
            super.onStart()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val tag = toString()
        // The toString value is the key added here and removed in onDestroyView.
        activeDialogs.add(tag)

        // 多个弹窗叠加时调暗背景
        if (activeDialogs.size >= 2) {
            mContext.setBackgroundAlpha((activity?.window?.attributes?.alpha ?: 1f) * 0.35f)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {

        if (activeDialogs.size >= 2) {
            mContext.setBackgroundAlpha((activity?.window?.attributes?.alpha ?: 1f) / 0.35f)
        }

        activeDialogs.remove(toString())
        super.onDestroyView()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The isAdded check stops the same instance from being added twice.
        if (activity?.isFinishing == true || manager.isDestroyed || isAdded) {
            return
        }
        // Called before the transaction, so the view does not exist yet.
        showListener?.invoke()
        updateTitle("mDismissed", false)
        updateTitle("mShownByMe", true)
        manager.beginTransaction().run {
            add(this@BaseFragmentDialog, tag)
            // The commit runs synchronously, so the view is created when show returns, and it
            // still works after the host has saved its state.
            commitNowAllowingStateLoss()
        }
    }

    /**
     * 通过反射设置DialogFragment的私有字段
     */
    private fun updateTitle(fieldName: String, value: Boolean) {
        // Sets a private DialogFragment field by name. A missing or inaccessible field only prints
        // the stack trace, and showing continues.
        try {
            DialogFragment::class.java.getDeclaredField(fieldName).apply {
                isAccessible = true
                set(this@BaseFragmentDialog, value)
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs before the superclass handles the dismissal.
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }

    fun setOnShowListener(listener: () -> Unit) {
        showListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    fun setOnViewListener(listener: (view: View) -> Unit) {
        viewListener = listener
    }

    private fun configureWindow() {
        // Called from onCreateView, before the returned view becomes the dialog's content, which
        // requestWindowFeature requires.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.setCanceledOnTouchOutside(canceledOnTouchOutside)
            it.decorView.setPadding(0, 0, 0, 0)

            val windowParams = it.attributes
            windowParams.width = width
            windowParams.height = height
            windowParams.gravity = gravity

            val dialogContext = dialog?.context
            // The offsets are in dp and are converted to pixels with the dialog's context; at
            // their initial 0, the window is not shifted.
            windowParams.x = dialogContext!!.dp2px(offsetX.toFloat())
            windowParams.y = dialogContext.dp2px(offsetY.toFloat())

            windowAnimations?.let { animation ->
                it.setWindowAnimations(animation)
            }

            // Reassigning the attributes makes the window apply the edited parameters.
            it.attributes = windowParams
            if (!canceledOnTouchOutside) {
                dialog?.setOnKeyListener(keyListener)
            }
        }
    }

    class BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // Consumes back key events whose repeatCount is 0, so back cannot cancel the dialog;
            // all other keys pass through.
            return keyCode == KeyEvent.KEYCODE_BACK && event?.repeatCount == 0
        }

    }

    protected fun hideKeyboard() {
        dialog?.window?.apply {
            // Without a focused view there is no window token to hide the keyboard from.
            if (currentFocus == null) return
            // Null when the fragment has no context or the service is unavailable, in which case
            // nothing is hidden.
            val imm: InputMethodManager? by lazy { this@BaseFragmentDialog.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager }
            if (imm?.isActive == true) {
                imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            }
        }
    }

    /**
     * 创建DialogView
     */
    protected abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    companion object {
        // Shared by every instance in the process; its size decides whether the background is
        // dimmed or restored.
        private val activeDialogs = mutableListOf<String>()
    }
}
