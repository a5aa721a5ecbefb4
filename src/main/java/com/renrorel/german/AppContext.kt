/*
 * Queues in-app popups by level and shows them from the main thread. Callers post a typed message
 * through the send functions or the AppContext aliases. The main-looper handler turns each message
 * into an exp toast or a dialog, adds it to that level's queue, and starts the show chain. The
 * chain checks the levels in the order second, third, four, five, six, last and acts on the first
 * non-empty queue it reaches. Each dialog's dismiss listener removes its own queue head and then
 * either posts a delayed runnable or moves the chain to the next level. initDialogQueues has to
 * run before any message is handled, because a level with no queue stores nothing and is skipped.
 */
package com.renrorel.german

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.ArrayMap
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.ExpToast
import com.renrorel.german.widget.NewToast
import com.renrorel.german.widget.dialog.GetCoinExpDialog
import com.renrorel.german.widget.dialog.LevelUpDialog
import com.renrorel.german.widget.dialog.NoPermissionDialog
import com.renrorel.german.widget.dialog.PraiseDialog
import com.renrorel.german.widget.dialog.SignInDialog
import java.util.LinkedList


/**
 * 经验动画
 */
fun showGetCoinExp() {
    // Enters the chain at the extra exp level, skipping the toast and sign-in queues; the sign-in
    // dismiss listener uses this entry once its queue is empty.
    showGetCoinExpDialog()
}

/**
 * 弹出签到
 */
fun showSignIn() {
    // Enters the chain at the sign-in level, so a queued exp toast is not checked.
    showSignInDialog()
}

/**
 * 弹出升级
 */
fun showLevelUp() {
    // Enters the chain at the level-up level; the extra exp dismiss listener calls this when its
    // queue empties.
    showLevelUpDialog()
}

/**
 * 弹出无权限
 */
fun showNoPermission() {
    // Enters the chain at the no-permission level.
    showNoPermissionDialog()
}

/**
 * 弹出好评
 */
fun showPraise() {
    // Enters the chain at its last step, the praise level.
    showPraiseDialog()
}


/**
 *  各等级弹窗队列
 */
private val dialogQueues = ArrayMap<String, LinkedList<Any>>()

/**
 * Gives each DialogLevel handled below its own FIFO queue, keyed by the enum name. Calling it
 * again replaces every queue with an empty one and drops anything still waiting.
 */
fun initDialogQueues() {
    dialogQueues[DialogLevel.zero.name] = LinkedList<Any>()
    dialogQueues[DialogLevel.first.name] = LinkedList<Any>()

    dialogQueues[DialogLevel.second.name] = LinkedList<Any>()
    dialogQueues[DialogLevel.third.name] = LinkedList<Any>()

    dialogQueues[DialogLevel.four.name] = LinkedList<Any>()
    dialogQueues[DialogLevel.five.name] = LinkedList<Any>()
    dialogQueues[DialogLevel.six.name] = LinkedList<Any>()

    dialogQueues[DialogLevel.last.name] = LinkedList<Any>()
}


/**
 * Bound to the main looper, so queue changes made while handling messages stay on one thread.
 * msg.what carries a DialogLevel ordinal and msg.obj the matching message type; a mismatched obj
 * is skipped by the safe casts.
 */
val handler: Handler = object : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        when (msg.what) {
            // Levels zero and first get queues but no handling here, so messages with these
            // ordinals do nothing.
            DialogLevel.zero.ordinal -> {

            }
            DialogLevel.first.ordinal -> {

            }
            DialogLevel.second.ordinal -> {
                logDebug("AppDialog", "经验弹窗")

                (msg.obj as? ExpToastMsg)?.let {

                    // A toast is built only when exp or coins were gained, and a zero part is
                    // passed as null. For add_exp 5 and add_coin 0 the content becomes ("5",
                    // null).
                    it.toast?.let { toast ->

                        if (toast.add_exp > 0 || toast.add_coin > 0) {

                            val expToast = ExpToast()

                            expToast.updateContent(
                                    if (toast.add_exp > 0) toast.add_exp.toString() else null,
                                    if (toast.add_coin > 0) toast.add_coin.toString() else null,
                                    it.isStatus,
                                    it.identifier
                            )

                            // Sets the cached experience to the total sent in the toast rather
                            // than adding to it. It then dispatches the member so observers of the
                            // coterie cache refresh.
                            if (toast.add_exp > 0) {
                                SingleCoterieCache.instance.getCoterie(it.identifier)?.me?.let { me ->
                                    me.experiences = toast.total_exp
                                    SingleCoterieCache.instance.dispatch(CoterieAction.CoterieMeUpdate(it.identifier, me))
                                }
                            }

                            // Goes into the second-level queue, which the chain checks first, so a
                            // pending toast is tried before any dialog.
                            dialogQueues[DialogLevel.second.name]?.offer(expToast)

                            showExpToast()

                        }

                    }
                }
            }

            DialogLevel.third.ordinal -> {
                logDebug("AppDialog", "签到弹窗")

                (msg.obj as? SignInMsg)?.let { signInMsg ->

                    dialogQueues[DialogLevel.third.name]?.let {

                        // The dialog is created and queued even when no FragmentActivity is on
                        // top. It then waits at the head of the queue until a later chain run can
                        // show it.
                        SignInDialog.create().apply {


                            setIdentifier(signInMsg.identifier)

                            setTitle(signInMsg.memberId)

                            setModel(signInMsg.signInModel)


                            // The poll removes the head, which is this dialog. If the queue is now
                            // empty, the chain resumes at extra exp; otherwise the level's dismiss
                            // runnable is posted with a 100 ms delay.
                            setOnDismissListener {

                                dialogQueues[DialogLevel.third.name]?.poll()

                                if (dialogQueues[DialogLevel.third.name]?.isEmpty() != false) {
                                    showGetCoinExp()
                                } else {
                                    postDelayed(SignInDismissRunnable.runnable, 100)
                                }


                            }
                        }.also { dialog ->
                            it.offer(dialog)
                        }

                    }

                    // The chain starts from the toast level, so a sign-in waits behind any queued
                    // exp toast.
                    showExpToast()
                }
            }
            DialogLevel.four.ordinal -> {
                logDebug("AppDialog", "签到额外经验")

                (msg.obj as? ExtraExpMsg)?.let { extraExpMsg ->

                    dialogQueues[DialogLevel.four.name]?.let {

                        // Unlike the exp toast, this adds suffer_num to the cached experience: a
                        // cached 100 with suffer_num 20 becomes 120. The update and dispatch
                        // happen when the dialog is built, before it is shown.
                        GetCoinExpDialog().apply {
                            exp = extraExpMsg.signInBean.suffer_num.toString()
                            coin = extraExpMsg.signInBean.uvw_conch_num.toString()
                            continuousCount = extraExpMsg.signInBean.rule_code

                            /**
                             * 自增经验
                             */
                            SingleCoterieCache.instance.getCoterie(extraExpMsg.identifier)?.me?.let { coterie ->

                                coterie.experiences += extraExpMsg.signInBean.suffer_num
                                SingleCoterieCache.instance.dispatch(CoterieAction.CoterieMeUpdate(extraExpMsg.identifier, coterie))

                            }

                            // After the last extra exp dialog is dismissed, the chain moves on to
                            // level-up.
                            setOnDismissListener {

                                dialogQueues[DialogLevel.four.name]?.poll()

                                if (dialogQueues[DialogLevel.four.name]?.isEmpty() != false) {
                                    showLevelUp()
                                } else {
                                    postDelayed(ExtraExpDismissRunnable.runnable, 100)
                                }


                            }
                        }.also { dialog ->
                            it.offer(dialog)
                        }

                    }

                    showExpToast()
                }
            }
            DialogLevel.five.ordinal -> {
                logDebug("AppDialog", "等级弹窗")

                (msg.obj as? LevelUpMsg)?.let { levelMsg ->

                    dialogQueues[DialogLevel.five.name]?.let {

                        LevelUpDialog().apply {
                            setLevelUpMsg(levelMsg)

                            // After the last level-up dialog is dismissed, the chain goes on to
                            // the no-permission level.
                            setOnDismissListener {

                                dialogQueues[DialogLevel.five.name]?.poll()

                                if (dialogQueues[DialogLevel.five.name]?.isEmpty() != false) {
                                    showNoPermission()
                                } else {
                                    postDelayed(LevelUpDismissRunnable.runnable, 100)
                                }
                            }
                        }.also { dialog ->
                            it.offer(dialog)
                        }

                    }

                    showExpToast()
                }
            }
            DialogLevel.six.ordinal -> {
                (msg.obj as? NoPermissionMsg)?.let { noPermissionMsg ->

                    dialogQueues[DialogLevel.six.name]?.let {

                        // A new dialog is built only when none is queued. Repeated messages that
                        // arrive while one is waiting or showing are therefore dropped, because
                        // its entry leaves the queue only on dismiss.
                        if (dialogQueues[DialogLevel.six.name]?.isEmpty() != false) {
                            NoPermissionDialog.newInstance()
                                    .apply {

                                        setPermission(noPermissionMsg.noPermission)

                                        // Removes the head and then hands over to the praise level
                                        // once the queue is empty.
                                        setOnDismissListener {
                                            logDebug("AppDialog", "无权限弹窗 onDismiss")
                                            dialogQueues[DialogLevel.six.name]?.poll()

                                            if (dialogQueues[DialogLevel.six.name]?.isEmpty() != false) {
                                                showPraise()
                                            } else {
                                                postDelayed(NoPermissionDismissRunnable.runnable, 100)
                                            }

                                        }
                                    }.also { dialog ->
                                        it.offer(dialog)
                                    }
                        }

                        // Runs even when the message was dropped, so the chain is still started.
                        showExpToast()
                    }
                }
            }
            DialogLevel.last.ordinal -> {
                logDebug("AppDialog", "好评弹窗")

                (msg.obj as? PraiseMsg)?.let { praiseMsg ->

                    dialogQueues[DialogLevel.last.name]?.let {

                        PraiseDialog.newInstance()
                                .apply {

                                    // The identifier is nullable in the message and is replaced by
                                    // an empty string when null.
                                    identifier = praiseMsg.identifier ?: ""

                                    code = praiseMsg.code
                                    praiseIcon = praiseMsg.praiseIcon
                                    praiseTitle = praiseMsg.praiseTitle
                                    praiseBody = praiseMsg.praiseBody
                                    praiseGoText = praiseMsg.praiseGoText
                                    feedBackGoText = praiseMsg.feedBackGoText

                                    // Praise is the end of the chain. Its dismiss only removes the
                                    // head and starts nothing further.
                                    setOnDismissListener {
                                        logDebug("AppDialog", "好评弹窗 onDismiss")
                                        dialogQueues[DialogLevel.last.name]?.poll()
                                    }
                                }.also { dialog ->
                                    it.offer(dialog)
                                }

                        showExpToast()
                    }
                }
            }
        }
    }
}

/**
 * 自增经验动画
 */
fun showExpToast() = showExpToastDialog()

/**
 * If the head is an ExpToast, it is shown unless it is already showing, and in both cases the
 * chain stops here. Only an empty queue, or a head of another type, passes the chain on to
 * sign-in.
 */
private fun showExpToastDialog() {
    logDebug("AppDialog", "show->ExpToast")
    if (dialogQueues[DialogLevel.second.name]?.isEmpty() == false) {
        dialogQueues[DialogLevel.second.name]?.peek().let {
            if (it is ExpToast) {
                if (!it.isShowing) {
                    it.show()
                }
            } else {
                showSignInDialog()
            }
        }
    } else {
        showSignInDialog()
    }

}

/**
 * Each dialog step follows the same pattern. If its queue has items, the head is shown only when
 * the top activity is a FragmentActivity and no fragment with the class's simple-name tag is
 * already added. An empty or missing queue passes the chain on to the next level.
 */
private fun showSignInDialog() {
    logDebug("AppDialog", "show->SignInDialog")
    if (dialogQueues[DialogLevel.third.name]?.isEmpty() == false) {
        dialogQueues[DialogLevel.third.name]?.let { dialogList ->
            (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {

                // The tag check keeps a second call from showing another copy while one of this
                // type is attached. The head stays in the queue until its dismiss listener polls
                // it.
                if (it.supportFragmentManager
                                .findFragmentByTag(SignInDialog::class.java.simpleName)
                                ?.isAdded != true) {
                    dialogList.peek().let { dialog ->
                        (dialog as? SignInDialog)
                                ?.show(it.supportFragmentManager, SignInDialog::class.java.simpleName)
                    }
                }
            }

        }

    } else {
        showGetCoinExpDialog()
    }

}

/**
 * The extra exp step, with the same tag check; an empty queue falls through to level-up.
 */
private fun showGetCoinExpDialog() {
    logDebug("AppDialog", "show->GetCoinExpDialog")
    if (dialogQueues[DialogLevel.four.name]?.isEmpty() == false) {
        dialogQueues[DialogLevel.four.name]?.let { dialogList ->
            (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {

                if (it.supportFragmentManager
                                .findFragmentByTag(GetCoinExpDialog::class.java.simpleName)
                                ?.isAdded != true) {
                    dialogList.peek().let { dialog ->
                        (dialog as? GetCoinExpDialog)
                                ?.show(it.supportFragmentManager, GetCoinExpDialog::class.java.simpleName)
                    }
                }
            }

        }

    } else {
        showLevelUpDialog()
    }

}

/**
 * The level-up step; an empty or missing queue falls through to no-permission.
 */
private fun showLevelUpDialog() {
    logDebug("AppDialog", "show->LevelUpDialog")

    if (dialogQueues[DialogLevel.five.name]?.isEmpty() == false) {

        dialogQueues[DialogLevel.five.name]?.let { dialogList ->
            (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {

                if (it.supportFragmentManager
                                .findFragmentByTag(LevelUpDialog::class.java.simpleName)
                                ?.isAdded != true) {
                    dialogList.peek().let { dialog ->
                        (dialog as? LevelUpDialog)
                                ?.show(it.supportFragmentManager, LevelUpDialog::class.java.simpleName)
                    }
                }

            }

        }
    } else {
        showNoPermissionDialog()
    }
}

/**
 * The no-permission step; an empty queue falls through to praise.
 */
private fun showNoPermissionDialog() {
    logDebug("AppDialog", "show->NoPermissionDialog")
    if (dialogQueues[DialogLevel.six.name]?.isEmpty() == false) {
        dialogQueues[DialogLevel.six.name]?.let { dialogList ->
            (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {

                if (it.supportFragmentManager
                                .findFragmentByTag(NoPermissionDialog::class.java.simpleName)
                                ?.isAdded != true) {
                    dialogList.peek().let { dialog ->
                        (dialog as? NoPermissionDialog)
                                ?.show(it.supportFragmentManager, NoPermissionDialog::class.java.simpleName)
                    }
                }
            }
        }
    } else {
        showPraiseDialog()
    }


}

/**
 * Only checks that the queue exists, not that it has items. On an empty queue peek returns null,
 * the cast fails and nothing is shown. There is no later level to fall through to.
 */
private fun showPraiseDialog() {
    logDebug("AppDialog", "show->PraiseDialog")
    if (dialogQueues[DialogLevel.last.name] != null) {
        (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {

            dialogQueues[DialogLevel.last.name]?.let { dialogList ->
                if (it.supportFragmentManager
                                .findFragmentByTag(PraiseDialog::class.java.simpleName)
                                ?.isAdded != true) {
                    dialogList.peek().let { dialog ->
                        (dialog as? PraiseDialog)
                                ?.show(it.supportFragmentManager, PraiseDialog::class.java.simpleName)
                    }
                }
            }
        }
    }
}

/**
 * Message.obtain takes a message from the system pool. Its what field selects the handler branch
 * and obj carries the payload.
 */
fun sendExpToast(expToastMsg: ExpToastMsg) {

    Message.obtain().apply {
        what = DialogLevel.second.ordinal
        obj = expToastMsg
    }.also {
        handler.sendMessage(it)
    }

}

/**
 * The exp message is sent before the level-up one on the same main-looper handler, so the toast is
 * handled first. A level-up is raised only when the cached member's level is below toast.level.
 * The cache is updated before sending, so a second call with the same data finds equal levels and
 * sends no duplicate.
 */
fun sendExpToastWithLevelUp(expToastMsg: ExpToastMsg) {

    Message.obtain().apply {
        what = DialogLevel.second.ordinal
        obj = expToastMsg
    }.also {
        handler.sendMessage(it)
    }

    expToastMsg.toast?.let { toast ->

        SingleCoterieCache.instance.getCoterie(expToastMsg.identifier)?.let {

            it.me?.let { it ->

                if (it.level < toast.level) {
                    it.level = toast.level
                    it.experiences = toast.total_exp
                    it.suffer = toast.next_exp
                    it.title = toast.title
                    SingleCoterieCache.instance.dispatch(CoterieAction.CoterieMeUpdate(expToastMsg.identifier, it))

                    sendLevelUp(LevelUpMsg(
                            toast.level,
                            toast.reach_level_flag,
                            toast.reach_level_exp,
                            toast.reach_level_coins
                    ))

                }

            }

        }
    }

}

fun sendSignIn(signInMsg: SignInMsg) {

    Message.obtain().apply {
        what = DialogLevel.third.ordinal
        obj = signInMsg
    }.also {
        handler.sendMessage(it)
    }

}

/**
 * Delayed by NewToast's animation plus display durations; for example, 300 and 2000 would give
 * 2300 ms before the handler builds the praise dialog.
 */
fun sendPraise(praiseMsg: PraiseMsg) {

    Message.obtain().apply {
        what = DialogLevel.last.ordinal
        obj = praiseMsg
    }.also {
        handler.sendMessageDelayed(it, (NewToast.animationDuration + NewToast.displayDuration).toLong())
    }

}

fun sendExtraExp(extraExpMsg: ExtraExpMsg) {
    Message.obtain().apply {
        what = DialogLevel.four.ordinal
        obj = extraExpMsg
    }.also {
        handler.sendMessage(it)
    }
}

fun sendLevelUp(levelUpMsg: LevelUpMsg) {
    Message.obtain().apply {
        what = DialogLevel.five.ordinal
        obj = levelUpMsg
    }.also {
        handler.sendMessage(it)
    }
}

fun sendNoPermission(noPermissionMsg: NoPermissionMsg) {

    Message.obtain().apply {
        what = DialogLevel.six.ordinal
        obj = noPermissionMsg
    }.also {
        handler.sendMessage(it)
    }

}

/**
 * 以上函数的调用形式 AppContext.x(...)
 */
object AppContext {

    /**
     * The overloads pick the send function by payload type. Several of the names below map to the
     * same call.
     */
    fun post(msg: ExpToastMsg) = sendExpToast(msg)

    fun post(msg: ExtraExpMsg) = sendExtraExp(msg)

    fun post(msg: LevelUpMsg) = sendLevelUp(msg)

    fun post(msg: NoPermissionMsg) = sendNoPermission(msg)

    fun dispatch(msg: NoPermissionMsg) = sendNoPermission(msg)

    fun handleNoPermission(msg: NoPermissionMsg) = sendNoPermission(msg)

    fun showPraise(msg: PraiseMsg) = sendPraise(msg)

    fun showExpToast(msg: ExpToastMsg) = sendExpToast(msg)

    /**
     * Returns the live queue map, not a copy, so changes made through it affect what the chain
     * shows.
     */
    fun dialogQueues() = dialogQueues

    // Shows the head of the first non-empty queue, from the exp toast on
    fun showNextDialog() = com.renrorel.german.showExpToast()

    /**
     * Messages sent through this handler must use a DialogLevel ordinal as what, or they match no
     * branch.
     */
    fun mainHandler() = handler

    // The four dismiss steps of the chain: sign-in, extra exp, level-up, no-permission
    fun runFirstTask() = showSignIn()

    fun runSecondTask() = showGetCoinExp()

    fun runThirdTask() = showLevelUp()

    fun runFourthTask() = showNoPermission()
}
