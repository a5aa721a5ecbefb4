/*
 * Hosts the invite view and shows the invite menu for a coterie. bindData stores the mode and
 * detail, clears the view, and inflates the invite layout only in space mode. showInviteMenu reads
 * the coterie and the user's role from SingleCoterieCache and then decides one of three things. It
 * can show only a toast, run the callback directly, or build a ListDialog whose item taps share
 * through ShareDispatcher. The dialog opens only when the context is an AppCompatActivity.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.model.Division
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Line
import com.renrorel.german.model.UserRole
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.TextHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class AvatarsView : FrameLayout {
    /**
     * While true, showInviteMenu only shows the try_after_unblocked toast and returns.
     */
    private var inviteEnabled: Boolean = false
    private var coterieDetail: CoterieDetailResponse? = null
    private var mode: String = spaceMode

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun bindData(
        data: List<UserInfo>,
        mode: String,
        coterieDetailResponse: CoterieDetailResponse,
    ) {
        this.mode = mode
        coterieDetail = coterieDetailResponse
        removeAllViews()
        if (mode == spaceMode) {
            addInviteView()
        }
    }

    private fun addInviteView() {
        with(LayoutInflater.from(context).inflate(R.layout.widget_view_invite, this, false) as LinearLayout) {
            this@AvatarsView.addView(this)
        }
    }

    /**
     * Returns early with a toast if inviteEnabled is set.
     */
    fun showInviteMenu(identifier: String, allowInvite: Boolean = false, callback: () -> Unit) {
        if (inviteEnabled) {
            ToastUtils.show(context, context.string(R.string.try_after_unblocked))
            return
        }

        val coterieDetailResponse = SingleCoterieCache.getCoterie(identifier)
        val coterie = coterieDetailResponse?.space
        val me = coterieDetailResponse?.me
        // && binds tighter than ||, so the callback runs directly either when the user is not
        // admin and allowInvite is false, or when the kind is not pay. A missing cache entry gives
        // a null kind, which also takes this path. Past this check coterie is known to be
        // non-null.
        if (me?.role != UserRole.admin && !allowInvite || coterie?.kind != KindMode.pay.name) {
            callback()
            return
        }

        val dialog = ListDialog.newInstance()
        val list = mutableListOf<Any>()
        list.add(context.string(R.string.share_space))
        // The free invite item is offered only to an admin of a pay coterie who has WeChat
        // installed.
        if (coterieDetailResponse?.me?.role == UserRole.admin && coterie.kind == KindMode.pay.name && AppInstallChecker.isWeChatInstalled()) {
            list.add(context.string(R.string.invite_free))
        }

        list.add(Line(1, 0))
        list.add(context.string(R.string.cancel))

        val adapter = dialog.onPageError()

        with(adapter) {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // The branch is chosen by comparing the tapped view's tag with the same string
                    // resources used to build the list. Cancel matches no branch, so it only
                    // dismisses the dialog.
                    val tag = view.tag as String

                    dialog.dismiss()
                    if (tag == context.string(R.string.share_space)) {
                        callback()
                    } else if (tag == context.string(R.string.invite_free_to_permission)) {
                        ShareDispatcher().share(
                            ShareData(
                                ShareTo.WECHAT.name,
                                ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name,
                                ShareCoterie(coterie)
                            )
                        )
                    } else if (tag == context.string(R.string.invite_free)) {
                        coterie?.let {
                            ShareDispatcher().share(
                                ShareData(
                                    ShareTo.WECHAT.name,
                                    ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name,
                                    ShareCoterie(it)
                                )
                            )
                        }
                    }
                }
            }))
        }

        // The adapter is cleared before loading, so no items from an earlier show remain.
        adapter.removeAllData()
        // The spacer goes just before the Line. Example: [share, invite, Line, cancel] has size 4,
        // giving index 2 and [share, invite, Division, Line, cancel]. Without invite, size 3 gives
        // index 1.
        list.add(
            list.size - 2,
            Division(0, MyApp.instance.dp2px(10f))
        )
        with(adapter) {
            loadData(list)
        }
        (context as? AppCompatActivity)
            ?.supportFragmentManager
            ?.let {
                dialog.show(it, "inviteDialog")
            }
    }

    fun setEnableStatus(inviteEnable: Boolean) {
        inviteEnabled = inviteEnable
    }

    companion object {
        private const val previewMode = "preview"
        private var spaceMode = "space"

        /**
         * Exposes the mode value that bindData compares against, so callers can pass space mode.
         */
        fun getSpaceMode(): String {
            return spaceMode
        }
    }
}
