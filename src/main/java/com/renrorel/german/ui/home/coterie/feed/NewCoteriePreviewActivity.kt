/*
 * Shows a space the user is not currently in. onCreate reads the CoterieDetailResponse from the
 * intent, finishes if it or its space identifier is missing, and adds CoteriePreviewFragment only
 * on a fresh start. Join states emitted into the companion's joinUISubject are observed on the
 * main thread; each one relabels the join button and is kept in joinUI, which onJoinClick switches
 * on to join, apply, pay, rejoin or open the space. A completed join posts ToHomeEvent, opens the
 * home screen on the space and finishes with RESULT_OK. ToHomeEvent is also posted after a login
 * and on each resume that follows a pause.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.GetWxPayInfoResponse
import com.renrorel.german.extension.string
import com.renrorel.german.model.JoinFeeSpace
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.viewmodel.CoterieViewModel
import com.renrorel.german.proxy.pay.PayDispatcher
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.ui.login.SessionEvent
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.dialog.PayDialog
import com.renrorel.german.widget.dialog.Question
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A space seen from outside (the user is not in it, or left it, or it expired): the space's preview
 * (CoteriePreviewFragment) and its join button, which does what the user's state and the space's
 * join mode call for (join, ask to join, pay, rejoin, enter).
 */
class NewCoteriePreviewActivity : AppBaseActivity() {

    /**
     * Both lateinit fields are set only after onCreate's intent check passes; the methods below
     * assume they have been set.
     */
    private lateinit var detail: CoterieDetailResponse
    private lateinit var identifier: String
    /**
     * The literal text "null" stands for no inviter, both as this default and when the extra is
     * absent; showPayDialog drops it before the request is sent.
     */
    private var inviterId = "null"
    /**
     * Null until the first state arrives; onJoinClick does nothing while it is null.
     */
    private var joinUI: JoinUI? = null

    /**
     * Lazy, so the provider is first asked for the view model on first use.
     */
    private val coterieViewModel by lazy { ViewModelProviders.of(this).get(CoterieViewModel::class.java) }

    companion object {
        /**
         * Extra keys shared by start and onCreate; a key must match on both sides or the value is
         * lost.
         */
        private const val detailKey = "coterieDetailResponse"
        private const val recommendKey = "fromRecommend"
        private const val inviterKey = "inviterId"
        private const val loginJumpKey = "loginJump"

        /**
         * The join state of the space on show, as CoteriePreviewFragment works it out: Pay* for a
         * paid space, Free* for a free one, *ByMode for its join mode when the user is not in it.
         */
        enum class JoinUI {
            /**
             * The first five are the user's own states in a paid space; the rest come from the
             * space's join mode.
             */
            PayJoined, PayExited, PayExpired, PaidNotJoined, PayToJoin,
            PayByFree, PayByPermission, PayByQuestion, PayByNobody,
            FreeByFree, FreeByPermission, FreeByQuestion, FreeByNobody
        }

        /**
         * The user joined the space (or logged in): its preview shows the new state.
         */
        class ToHomeEvent(val identifier: String)

        /**
         * Kept in the companion, so one subject serves every instance of this screen; as a
         * BehaviorSubject it replays its latest state to each new subscriber.
         */
        val joinUISubject: BehaviorSubject<JoinUI> = BehaviorSubject.create()

        fun start(
            activity: Activity,
            response: CoterieDetailResponse,
            requestCode: Int = -1,
            isRecommend: Boolean = false,
            inviterId: String = "null",
            loginJump: Boolean = false
        ) {
            /**
             * The whole response travels as a Serializable extra together with the three flags.
             */
            val intent = Intent(activity, NewCoteriePreviewActivity::class.java).apply {
                putExtra(detailKey, response)
                putExtra(recommendKey, isRecommend)
                putExtra(inviterKey, inviterId)
                putExtra(loginJumpKey, loginJump)
            }
            /**
             * A negative requestCode, such as the default -1, uses startActivity, so no result
             * comes back; zero or more waits for a result, which openSpace sets to RESULT_OK.
             */
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }

    override fun isStatusBarColored() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_coterie_preview)
        // The safe cast turns a missing extra, or one of another type, into null, which then leads
        // to the early finish.
        val response = intent.getSerializableExtra(detailKey) as? CoterieDetailResponse
        val spaceIdentifier = response?.space?.identifier
        if (response == null || spaceIdentifier == null) {
            finish()
            return
        }
        detail = response
        identifier = spaceIdentifier
        inviterId = intent.getStringExtra(inviterKey) ?: "null"
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second preview.
        if (savedInstanceState == null) {
            val fragment = CoteriePreviewFragment().apply {
                arguments = CoteriePreviewFragmentArgs(
                    response, intent.getBooleanExtra(recommendKey, false), inviterId
                ).toBundle()
            }
            // commitNow adds the fragment synchronously, so it exists before the subscription
            // below is made.
            supportFragmentManager.beginTransaction().add(R.id.previewContainer, fragment).commitNow()
        }
        // the subject still holds the last space's state: only this space's states count
        joinUISubject.skip(if (joinUISubject.hasValue()) 1L else 0L).observeOn(AndroidSchedulers.mainThread())
            .subscribe { bindJoinButton(it) }
            .bindToActivityLifecycle(this)
    }

    /**
     * joinUI is stored before the button lookup, so a click always acts on the newest state; a
     * missing button leaves the old listener in place.
     */
    private fun bindJoinButton(state: JoinUI) {
        joinUI = state
        val button = findViewById<AppCompatTextView>(R.id.joinSpace) ?: return
        // Some states share a label: PayToJoin and PayByFree both read pay_to_join, while
        // PaidNotJoined and FreeByFree fall through to the plain join label.
        button.text = string(
            when (state) {
                JoinUI.PayJoined -> R.string.enter_space
                JoinUI.PayExited -> R.string.rejoin_space
                JoinUI.PayExpired -> R.string.renew
                JoinUI.PayToJoin, JoinUI.PayByFree -> R.string.pay_to_join
                JoinUI.PayByPermission, JoinUI.FreeByPermission,
                JoinUI.PayByQuestion, JoinUI.FreeByQuestion -> R.string.apply
                JoinUI.PayByNobody, JoinUI.FreeByNobody -> R.string.join_space_closed
                else -> R.string.join
            }
        )
        // Set again on each state, replacing the previous listener; the listener reads joinUI only
        // when it is clicked.
        button.setOnClickListener { onJoinClick() }
    }

    private fun onJoinClick() {
        // When the user is not logged in, the login screen is shown and this click ends; after a
        // login, loginSuccessEvent posts ToHomeEvent to refresh the preview.
        if (redirectToLoginIfNeeded(this)) return
        // Covers every JoinUI value plus null, so adding a state requires a branch here.
        when (joinUI) {
            JoinUI.PayJoined -> openSpace()
            // A member who left a paid space rejoins without paying again; a success goes through
            // joined.
            JoinUI.PayExited -> coterieViewModel.rejoinPaySpace(identifier) { joined() }
            // An expired membership, a paid space and a paid space with free mode all go through
            // the fee payment.
            JoinUI.PayExpired, JoinUI.PayToJoin, JoinUI.PayByFree -> showPayDialog()
            JoinUI.PaidNotJoined, JoinUI.FreeByFree ->
                coterieViewModel.joinSpace(identifier, false, null) { joined() }
            JoinUI.PayByPermission, JoinUI.FreeByPermission ->
                coterieViewModel.joinPersonalSpace(identifier, "", false, null) { applied() }
            JoinUI.PayByQuestion, JoinUI.FreeByQuestion -> showQuestionDialog()
            // Closed spaces show only a toast; no request is made.
            JoinUI.PayByNobody, JoinUI.FreeByNobody -> ToastUtils.show(string(R.string.join_space_closed))
            null -> {
            }
        }
    }

    /**
     * Pays the joining fee: with the wallet's coins first, the rest through WeChat.
     */
    private fun showPayDialog() {
        // A new dialog is created on each click; its price and callback are set before it is
        // shown.
        val payDialog = PayDialog.newInstance()
        payDialog.description = detail.space?.name
        // The amount text is parsed as a Double and then truncated, so "12.9" gives 12; a missing
        // or non-numeric amount gives 0.
        payDialog.payInfo.price = detail.space?.join_fee?.amount?.toDoubleOrNull()?.toInt() ?: 0
        // The dialog is dismissed first, then bei + bi is sent as text as the amount paid, with
        // the inviter only when it is not "null".
        payDialog.onPayCallback = { bei, bi ->
            payDialog.dismiss()
            RxTransformers.handleResponse(
                CoterieRepository.payJoinFee(
                    JoinFeeSpace(identifier, (bei + bi).toString(), inviter_id = inviterId.takeIf { it != "null" })
                )
            )
                .compose(RxTransformers.defaultTransformer<GetWxPayInfoResponse>())
                .subscribe({ response ->
                    val request = response.pay_request
                    // A pay_request is handed to the payment dispatcher, which completes outside
                    // this screen; without one the join is treated as done.
                    if (request != null) PayDispatcher.pay(request) else joined()
                }, {})
                .bindToActivityLifecycle(this)
        }
        // The dialog is shown under the tag "payDialog".
        payDialog.show(supportFragmentManager, "payDialog")
    }

    /**
     * A question space takes the user's answer to its question as the application.
     */
    private fun showQuestionDialog() {
        // The dialog is filled in before it is shown; a space without a question passes a null
        // question to it.
        val dialog = Question.create()
        dialog.title = string(R.string.check_question)
        dialog.question = detail.space?.question?.content
        // The typed answer is sent as the application; success only shows a toast.
        dialog.onConfirm = { answer ->
            coterieViewModel.joinQuestionSpace(identifier, answer, false, null) { applied() }
        }
        dialog.show(supportFragmentManager, "question")
    }

    private fun applied() {
        // Only a toast: an application does not make the user a member, so the screen stays open.
        ToastUtils.show(string(R.string.apply_succeed))
    }

    private fun joined() {
        // Posted before openSpace, so subscribers learn of the join before this screen finishes.
        EventBus.getDefault().post(ToHomeEvent(identifier))
        openSpace()
    }

    private fun openSpace() {
        // When the detail has no space the home screen is not started, but the result is still set
        // and the screen still finishes.
        detail.space?.let { NewHomeActivity.startWithCoterie(this, it, coterieDetailResponse = detail) }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Lets onResume tell a return from another screen apart from the first resume after onCreate.
     */
    private var paused = false

    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * The first resume finds paused false and posts nothing; later resumes post. The isInitialized
     * check skips the post when onCreate finished early without an identifier.
     */
    override fun onResume() {
        super.onResume()
        // back from paying: the preview reads the space again
        if (paused && ::identifier.isInitialized) EventBus.getDefault().post(ToHomeEvent(identifier))
        paused = false
    }

    /**
     * Every finish, including the early one in onCreate, leaves with the slide-to-right animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        // Posts the same event as a join, so the preview reads the space again for the logged-in
        // user.
        EventBus.getDefault().post(ToHomeEvent(identifier))
    }

    /**
     * Logged out: the preview of a logged-in user's state is no longer right.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        // Login events are ignored here; only a logout closes the screen.
        if (!event.isLogin()) finish()
    }
}
