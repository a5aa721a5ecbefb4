/*
 * Process-wide hub of RxJava PublishSubjects carrying IM messages, conversations, removed teams,
 * refresh and identifier strings between publishers and subscribers. Subscribers receive only
 * items emitted after they subscribe; nothing is replayed.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.MyApp
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.ViewConversation
import io.reactivex.subjects.PublishSubject
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

object ChatEventBus : KodeinAware {
    /**
     * Lazily resolved from the application's Kodein container on first access.
     */
    override val kodein by closestKodein(MyApp.instance)
    val nimMessagesSubject = PublishSubject.create<List<NimMessage>>() // nim 消息队列
    val conversationListSubject = PublishSubject.create<List<ViewConversation>>() //NIM 会话
    val conversationSubject = PublishSubject.create<ViewConversation>() //NIM 会话
    val refreshSubject = PublishSubject.create<String>()
    val identifierSubject = PublishSubject.create<String>()
    val messagePairSubject =
        PublishSubject.create<Pair<NimMessage, BaseViewMessage>>() // key 是 NimMessage, value 是相应的 BaseViewMessage
    /** Chats the user left or that were dissolved. */
    val teamRemovedSubject = PublishSubject.create<ViewConversation>()

    /**
     * Delivers the whole list to current subscribers on the calling thread unless they switch
     * schedulers.
     */
    fun updateConversationList(conversations: List<ViewConversation>) = conversationListSubject.onNext(conversations)
}
