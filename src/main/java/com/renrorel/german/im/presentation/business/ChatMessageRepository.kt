/*
 * Holds the message list for one team conversation and publishes it, along with UI signals,
 * through LiveData. History pages are loaded older-first from the local store, then from the
 * server once the local store runs short, and are prepended with time markers. Outgoing and
 * incoming messages are appended with time markers. Sends all go through sendMessage, which adds
 * the item, sets push data, calls the SDK, and lets onSendResult replace the item or mark it
 * failed. The conversation LiveData must hold a value before almost any call, since nearly every
 * method dereferences it with !!. Shared mutable state is the paging anchor lastMessage, the
 * remote-mode flag, the marker time lastTime and userCache, which fetchMemberInfo fills on an IO
 * thread.
 */
package com.renrorel.german.im.presentation.business

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.FetchReadCount
import com.renrorel.german.api.request.PostReadCount
import com.renrorel.german.api.request.ReadUpload
import com.renrorel.german.api.response.TestFetchReadCountResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.german.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.CustomMessageType
import com.renrorel.german.im.presentation.model.DefaultCustomMessage
import com.renrorel.german.im.presentation.model.ImCourseMessage
import com.renrorel.german.im.presentation.model.ImGoodsMessage
import com.renrorel.german.im.presentation.model.ImLiveMessage
import com.renrorel.german.im.presentation.model.ImRecallMessage
import com.renrorel.german.im.presentation.model.ImSharedTopicMessage
import com.renrorel.german.im.presentation.model.ImVoteMessage
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.RecallMessage
import com.renrorel.german.im.presentation.model.RecallUser
import com.renrorel.german.im.presentation.model.StringTripleHolder
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.im.presentation.model.isListContentMessage
import com.renrorel.german.im.presentation.policy.shareCourseText
import com.renrorel.german.im.presentation.policy.shareGoodsText
import com.renrorel.german.im.presentation.policy.shareLiveText
import com.renrorel.german.im.presentation.policy.shareTopicText
import com.renrorel.german.im.presentation.policy.shareVoteText
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.ImRepository
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.clearMentionMe
import com.renrorel.german.store.isLocalHistoryEnd
import com.renrorel.german.store.isRemoteHistoryEnd
import com.renrorel.german.store.markSessionActive
import com.renrorel.german.store.saveMentionMessage
import com.renrorel.german.store.setRemoteHistoryEnd
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.ImChatActivity.Companion.ImagePreviewModel
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import kotlin.Pair

/**
 * Repository behind one chat screen. The suppression covers the nested lambdas below that reuse
 * the implicit it parameter.
 */
@Suppress("NestedLambdaShadowedImplicitParameter")
class ChatMessageRepository : KodeinAware {
	/**
	 * Read once, at construction. View items built for outgoing messages use this value, while
	 * loadMessages and setPushInfo read SessionStore.imAccount again on each call.
	 */
	private val accountId: String = SessionStore.imAccount
	override val kodein by kodein(MyApp.instance)

	/**
	 * Most mutating methods change the list held in value in place and then post that same
	 * instance back. Observers therefore usually receive the same object with new contents rather
	 * than a fresh list.
	 */
	val messageList = MutableLiveData<MutableList<BaseViewMessage>>()
	/**
	 * Message ids currently ticked in multi-select mode. toggleCheckbox, selectMessage and
	 * replaceMessage keep it up to date.
	 */
	val checkboxList = MutableLiveData<MutableSet<String>>()
	/**
	 * Posted true each time a local or remote history query finishes, whether it succeeded or
	 * failed.
	 */
	val loadComplete = MutableLiveData<Boolean>()
	/**
	 * Posted only when a history page is prepended to a list that already existed. It is not
	 * posted for the first page, which becomes the list itself.
	 */
	val historyInserted = MutableLiveData<Boolean>()
	/**
	 * Posted true when a history page comes back shorter than the requested page size.
	 */
	val noMoreHistory = MutableLiveData<Boolean>()
	/**
	 * Set by onNewMessages: false when the appended item is a ViewCustomMessage, true for any
	 * other item.
	 */
	val newMessageArrived = MutableLiveData<Boolean>()
	/**
	 * Posted after every single send callback. For a batch of images, it is posted only after the
	 * last image's callback.
	 */
	val sendComplete = MutableLiveData<Boolean>()
	val messageAppended = MutableLiveData<Boolean>()
	val loading = MutableLiveData<Boolean>()
	val sendSuccess = MutableLiveData<Boolean>()
	val toastMessage = MutableLiveData<String>()
	/**
	 * Must be set before almost any other call. Its id, type, cName and identifier are read with
	 * !! throughout.
	 */
	val conversation = MutableLiveData<ViewConversation>()
	val currentUser = MutableLiveData<TeamMemberInfo>()

	/**
	 * Paging anchor for the next history query. loadMessages first sets it to an empty message
	 * with time 0. After that, buildAndPrependMessages moves it to the last element of each raw
	 * page.
	 */
	private var lastMessage: IMMessage? = null
	/**
	 * Once a local page comes back short, this switches to true and stays true for the life of
	 * this instance. From then on, every loadMessages call goes straight to pullMessageHistory.
	 */
	private var useHistoryQuery = false
	/**
	 * Time of the newest time marker emitted so far. addTimeMarker compares appended messages
	 * against it. buildAndPrependMessages only ever raises it.
	 */
	private var lastTime: Long = 0
	/**
	 * Maps an account id to its looked-up member, or to false when the lookup found nothing.
	 * Because any entry counts as cached, a false entry stops that id from being requested again.
	 */
	private val userCache = HashMap<String, Any>()

	/**
	 * Builds a fresh display list from the observed items and rebuilds imagePreviewList in display
	 * order. Users already cached are attached to each item. Senders not yet cached are collected
	 * and fetched in the background.
	 */
	fun prepareMessages(
		messages: List<BaseViewMessage>,
		imagePreviewList: MutableList<ImagePreviewModel>
	): MutableList<BaseViewMessage> {
		val displayList = mutableListOf<BaseViewMessage>()
		val pendingRequests = HashSet<String>()
		imagePreviewList.clear()
		messages.forEach { item ->
			userCache[item.userId]?.also { user ->
				if (user is TeamMemberInfo) {
					// Set on the source item before it is copied below. Only TeamMemberInfo
					// entries are attached; a cached false leaves the user unset and is not queued
					// again.
					item.user = user
				}
			} ?: run {
				val imMessage = item.message
				// Only list-content messages trigger a profile fetch. The set ensures each sender
				// is requested once per call, however many of their messages appear.
				if (imMessage != null && NimMessage(imMessage).isListContentMessage()) {
					pendingRequests.add(item.userId)
				}
			}
			// Items of any other BaseViewMessage subclass are left out of the returned list.
			when (item) {
				is ViewTextMessage -> {
					val message = ViewTextMessage()
					message.copy(item)
					displayList.add(message)
				}
				is ViewImageMessage -> {
					val message = ViewImageMessage()
					message.copy(item)
					displayList.add(message)
					// Keeps preview entries aligned with the order of images in the display list.
					// An image without a URL gets an empty string rather than being skipped.
					imagePreviewList.add(
						ImagePreviewModel(
							item.getImage() ?: "",
							item.msgId
						)
					)
				}
				is ViewCustomMessage -> {
					val message = ViewCustomMessage()
					message.copy(item)
					displayList.add(message)
				}
			}
		}
		// Runs asynchronously. Results appear when fetchMemberInfo reposts messageList and the
		// next prepareMessages call finds them in userCache.
		fetchMemberInfo(pendingRequests)
		return displayList
	}

	/**
	 * Clears the local mention state straight away. The SDK unread-count reset is posted to the
	 * main handler and runs 100 ms later, when it reads conversation again.
	 */
	fun clearUnreadCount() {
		IMPreferencesStore.clearMentionMe(conversation.value!!.id)
		IMPreferencesStore.saveMentionMessage(conversation.value!!.id, null)
		MyApp.handler.postDelayed({
			val service = NIMClient.getService(MsgService::class.java)
			service.clearUnreadCount(conversation.value!!.id, SessionTypeEnum.Team)
		}, 100)
	}

	/**
	 * Loads one page older than lastMessage. It tries the local store first and switches to a
	 * server pull when the local store runs short.
	 */
	fun loadMessages(pageSize: Int) {
		if (lastMessage == null) {
			lastMessage = MessageBuilder.createEmptyMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team,
				0
			)
		}

		// Once in remote mode, the local store is never queried again.
		if (useHistoryQuery) {
			pullMessageHistory(pageSize)
			return
		}

		NIMClient.getService(MsgService::class.java)
			.queryMessageListEx(lastMessage, QueryDirectionEnum.QUERY_OLD, pageSize, false)
			.setCallback(object : RequestCallback<List<IMMessage>> {
				override fun onSuccess(param: List<IMMessage>) {
					logDebug("getMessage", "param.size = ${param.size}")
					loadComplete.postValue(true)
					// loadComplete has already been posted, so the loading state ends even when
					// this check returns without showing anything.
					if (SessionStore.imAccount.isEmpty() || conversation.value!!.id.isEmpty()) return
					// A short local page is discarded when neither end flag is stored. The same
					// page size is then pulled from the server from the same anchor. For example,
					// with pageSize 20 and 7 local results and both flags unset, those 7 are not
					// shown and pullMessageHistory requests 20.
					if (param.size < pageSize && !IMPreferencesStore.isLocalHistoryEnd(conversation.value!!.id) && !IMPreferencesStore.isRemoteHistoryEnd(
							conversation.value!!.id
						)
					) {
						useHistoryQuery = true
						pullMessageHistory(pageSize)
						return
					}
					// A short page with an end flag already stored means history is exhausted.
					// Whatever did come back is still shown.
					if (param.size < pageSize) {
						noMoreHistory.postValue(true)
					}
					buildAndPrependMessages(param)
				}

				override fun onFailed(code: Int) {
					loadComplete.postValue(true)
				}

				override fun onException(exception: Throwable?) {
					loadComplete.postValue(true)
				}
			})
	}

	/**
	 * A resend reuses the original message unchanged and ignores attachToMessage. A new message
	 * gets attachToMessage merged into its remote extension, or set as the extension when there is
	 * none.
	 */
	fun sendText(
		content: String,
		attachToMessage: Map<String, Any?>?,
		resentMsg: IMMessage?
	) {
		val message = resentMsg ?: MessageBuilder.createTextMessage(
			conversation.value!!.id,
			SessionTypeEnum.Team,
			content
		)
		if (resentMsg == null) {
			attachToMessage?.let {
				if (message.remoteExtension == null) {
					message.remoteExtension = attachToMessage
				} else {
					message.remoteExtension.putAll(attachToMessage)
				}
			}
		}
		// The view item takes message.uuid as its id, which is how sendMessage and onSendResult
		// find it again.
		sendMessage(message, content, resentMsg, ViewTextMessage(
			message.uuid,
			conversation.value!!.id,
			accountId,
			content,
			message.remoteExtension,
			conversation.value!!.type,
			message))

	}

	/**
	 * The draft_pic string serves as the push text for image messages.
	 */
	fun sendImage(filePath: String, resentMsg: IMMessage?) {
		val pair = buildImageMessage(filePath, resentMsg)
		sendMessage(pair.first, getResString(MyApp.instance, R.string.draft_pic), resentMsg, pair.second)
	}

	/**
	 * Builds every image message first and sends them strictly one after another. All view items
	 * are appended at once behind at most one time marker, checked against the first image's time.
	 */
	fun sendImages(filePaths: List<String>) {
		val imMessages = mutableListOf<IMMessage>()
		val viewMessages = mutableListOf<BaseViewMessage>()
		filePaths.forEach { filePath ->
			val pair = buildImageMessage(filePath, null)
			imMessages.add(pair.first)
			viewMessages.add(pair.second)
		}
		sendDraftImagesSequence(imMessages)
		// Both branches append the same way. The second creates the list when none has been posted
		// yet.
		messageList.value?.let { messages ->
			addTimeMarker(messages, imMessages[0])
			messages.addAll(viewMessages)
			messageList.postValue(messages)
			messageAppended.postValue(true)
		} ?: run {
			val messages = mutableListOf<BaseViewMessage>()
			addTimeMarker(messages, imMessages[0])
			messages.addAll(viewMessages)
			messageList.postValue(messages)
			messageAppended.postValue(true)
		}
	}

	/**
	 * Revokes a message after attaching a recall record. Recalling your own message records only
	 * you. Recalling someone else's records you and the original sender, and does nothing if that
	 * sender's profile is not loaded yet. Text messages also carry their content.
	 */
	fun recallMessage(viewMessage: BaseViewMessage) {
		// Captured before the asynchronous revoke. The success callback edits this same instance
		// even if the list has changed meanwhile.
		val list = messageList.value ?: return
		val recallMessage = if (viewMessage.isSelf) {
			val selfUser = currentUser.value!!
			if (viewMessage is ViewTextMessage) {
				val u1 = RecallUser(selfUser.userId, selfUser.nickname, selfUser.role)
				val content = viewMessage.content
				val recallMessage = RecallMessage(u1, text = content)
				ImRecallMessage(CustomMessageType.recall, recallMessage)
			} else {
				val u1 = RecallUser(selfUser.userId, selfUser.nickname, selfUser.role)
				val recallMessage = RecallMessage(u1)
				ImRecallMessage(CustomMessageType.recall, recallMessage)
			}

		} else {
			val otherUser = viewMessage.user ?: return
			val selfUser = currentUser.value!!
			if (viewMessage is ViewTextMessage) {
				val u1 = RecallUser(selfUser.userId, selfUser.nickname, selfUser.role)
				val u2 = RecallUser(otherUser.userId, otherUser.nickname, otherUser.role)
				val content = viewMessage.content
				val recallMessage = RecallMessage(u1, u2, content)
				ImRecallMessage(CustomMessageType.recall, recallMessage)
			} else {
				val u1 = RecallUser(selfUser.userId, selfUser.nickname, selfUser.role)
				val u2 = RecallUser(otherUser.userId, otherUser.nickname, otherUser.role)
				val recallMessage = RecallMessage(u1, u2)
				ImRecallMessage(CustomMessageType.recall, recallMessage)
			}

		}

		viewMessage.message?.let {
			// Replaces the attachment on the very IMMessage object handed to revokeMessage just
			// below.
			it.attachment = recallMessage
			NIMClient.getService(MsgService::class.java).revokeMessage(viewMessage.message)
				.setCallback(
					object : RequestCallback<Void?> {
						override fun onSuccess(param: Void?) {
							val imMessage = TeamSessionManager.insertCustomMessage(
								viewMessage.message,
								conversation.value!!.type,
								viewMessage.isSelf
							)
							// When insertCustomMessage returns null, the list edit, the chat-list
							// event and the repost are all skipped.
							imMessage?.let { message ->
								var deleteIndex = -1
								val deleteTargetMessage = list.asSequence()
									.filterIsInstance<BaseViewMessage>()
									.find { item -> item.msgId == viewMessage.msgId }
								if (deleteTargetMessage != null) {
								    deleteIndex = list.indexOf(deleteTargetMessage)
								}
								// The replacement takes the removed item's slot. If the item is
								// already gone from the list, nothing is inserted, but the event
								// and repost below still happen.
								if (deleteIndex >= 0) {
									list.removeAt(deleteIndex)
									// Only recalls of your own text messages get isInChatView set
									// on the replacement.
									if (viewMessage.isSelf && viewMessage is ViewTextMessage) {
										message.isInChatView = true
									}
									list.add(deleteIndex, message)
								}
								ChatListRepository.postEvent(
									ChatListEvent.RemoveOrRevokeMessage,
									RemoveOrRevokeMessageParams(
										conversation.value!!.id,
										viewMessage.message
									)
								)
								messageList.postValue(list)
							}
						}

						override fun onFailed(code: Int) {
							// Code 508 shows the admin-limit text. Every other failure code shows
							// the permission text.
							if (code == 508) {
								ToastUtils.show(
									getAppString(
										R.string.im_recall_admin_limit
									)
								)
							} else {
								ToastUtils.show(
									getAppString(
										R.string.im_recall_permission_limit
									)
								)
							}
						}

						override fun onException(exception: Throwable?) {
							exception?.printStackTrace()
						}
					}
				)
		}
	}

	/**
	 * Swaps an item in place by msgId, keeping its position, and drops that id from the selection.
	 * If the id is not found, the list is reposted unchanged.
	 */
	fun replaceMessage(message: NimMessage, replacement: BaseViewMessage) {
		val list = messageList.value ?: return
		var deleteIndex = -1
		val deleteIndexTarget = list.asSequence()
			.filterIsInstance<BaseViewMessage>()
			.find { item -> item.msgId == message.msgId }
		if (deleteIndexTarget != null) {
			deleteIndex = list.indexOf(deleteIndexTarget)
		}
		if (deleteIndex >= 0) {
			list.removeAt(deleteIndex)
			list.add(deleteIndex, replacement)
		}
		messageList.postValue(list)
		checkboxList.value?.also { chooseList ->
			chooseList.removeAll { it == message.msgId }
			checkboxList.postValue(chooseList)
		}
	}

	/**
	 * Deletes the message from local SDK history and removes every list item with that msgId. The
	 * list update and chat-list event happen without waiting for any result from the SDK.
	 */
	fun deleteMessage(viewMessage: BaseViewMessage) {
		val list = messageList.value ?: return
		NIMClient.getService(MsgService::class.java).deleteChattingHistory(viewMessage.message)
		list.removeAll { it.msgId == viewMessage.msgId }
		messageList.postValue(list)
		ChatListRepository.postEvent(
			ChatListEvent.RemoveOrRevokeMessage,
			RemoveOrRevokeMessageParams(conversation.value!!.id, viewMessage.message)
		)
	}

	/**
	 * The share senders below all follow this pattern. A resend reuses the original message;
	 * otherwise a custom team message with null content wraps the attachment. This one uses fixed
	 * push text.
	 */
	fun sendShareChat(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team, null,
				customMessageAttachment
			)
		sendMessage(
			message, "share chat content ", resentMsg, ViewCustomMessage(
				NimMessage(message), conversation.value!!.type
			)
		)
	}

	/**
	 * The attachment must be an ImSharedTopicMessage, including on a resend, or the cast throws.
	 * Its share text becomes the push text.
	 */
	fun sendSharedTopic(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team, null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			(message.attachment as ImSharedTopicMessage).shareTopicText(),
			resentMsg,
			viewMessage
		)
	}

	/**
	 * The attachment must be an ImVoteMessage, or the cast throws.
	 */
	fun sendVote(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team, null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			(message.attachment as ImVoteMessage).shareVoteText(),
			resentMsg,
			viewMessage
		)
	}

	/**
	 * The attachment must be an ImLiveMessage, or the cast throws.
	 */
	fun sendLive(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team, null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			(message.attachment as ImLiveMessage).shareLiveText(),
			resentMsg,
			viewMessage
		)
	}

	/**
	 * The attachment must be an ImCourseMessage, or the cast throws.
	 */
	fun sendCourse(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team,
				null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			(message.attachment as ImCourseMessage).shareCourseText(),
			resentMsg,
			viewMessage
		)
	}

	/**
	 * The attachment must be an ImGoodsMessage, or the cast throws.
	 */
	fun sendGoods(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team,
				null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			(message.attachment as ImGoodsMessage).shareGoodsText(),
			resentMsg,
			viewMessage
		)
	}

	/**
	 * Uses fixed push text. Unlike the other share senders, it makes no cast, so any attachment
	 * type is accepted.
	 */
	fun sendVipContent(customMessageAttachment: MsgAttachment, resentMsg: IMMessage?) {
		val message =
			resentMsg ?: MessageBuilder.createCustomMessage(
				conversation.value!!.id,
				SessionTypeEnum.Team, null,
				customMessageAttachment
			)
		val viewMessage = ViewCustomMessage(
			NimMessage(message),
			conversation.value!!.type
		)
		sendMessage(
			message,
			"share vip content",
			resentMsg,
			viewMessage
		)
	}

	/**
	 * Returns true only when the local extension holds the Boolean true under hasRead, the key
	 * markHasRead writes. A missing map, a missing key, a non-Boolean value or false all give
	 * false.
	 */
	fun isRead(imMessage: IMMessage): Boolean {
		val extension: MutableMap<String?, Any?>? = imMessage.localExtension
		return extension?.let { map ->
			(map["hasRead"] as? Boolean)?.let {
				if (it) {
					return it
				}
				return false
			}
			return false
		} ?: false
	}

	/**
	 * Appends incoming messages that belong to the open conversation, skipping ids already present
	 * and types isDisplayable rejects. Each appended item may be preceded by a time marker, and
	 * the list is posted after every add.
	 */
	fun onNewMessages(messages: List<NimMessage>) {
		val currentList = messageList.value ?: mutableListOf()
		messages.forEach { nimMessage ->
			// Ensure the message is for the current session
			if (conversation.value!!.id != nimMessage.sessionId) return@forEach
			// An existing item with the same msgId ends processing of this message through the
			// early return. Only a miss reaches the append branch.
			currentList
				.filterIsInstance<BaseViewMessage>()
				.find { it.msgId == nimMessage.msgId }
				?.let { return@forEach } ?: let {
				val message = nimMessage.message ?: return@forEach
				if (!message.isDisplayable()) return@forEach
				// cName must be set, or the !! throws.
				nimMessage.spaceName = conversation.value!!.cName!!
				// GROUP is chosen only when the conversation type equals GROUP.get(); every other
				// type counts as C2C.
				nimMessage.messageType =
					if (NimTeamExt.TeamType.GROUP.get() == conversation.value!!.type) {
						NimTeamExt.TeamType.GROUP
					} else {
						NimTeamExt.TeamType.C2C
					}
				val viewMessage = nimMessage.toViewMessage()
				nimMessage.message?.let { imMessage ->
					addTimeMarker(currentList, imMessage)
					viewMessage?.let {
						currentList.add(it)
						messageList.postValue(currentList)
						if (it is ViewCustomMessage) {
							newMessageArrived.postValue(false)
						} else {
							newMessageArrived.postValue(true)
						}
					}
				}
			}
		}
	}

	/**
	 * Marks the given items read, both locally and on the server. Items with no SDK message or no
	 * sender account are skipped entirely. Each remaining one is flagged hasRead in its local
	 * extension and added to one upload for this conversation and account.
	 */
	fun markMessagesRead(readMessages: List<BaseViewMessage>) {
		if (readMessages.isEmpty()) return
		val messages = messageList.value ?: return
		val count = PostReadCount()
        count.tid = conversation.value!!.id
		count.accid = SessionStore.imAccount
		count.msgs = mutableListOf()
		readMessages.forEach {
			val upload = ReadUpload()
			upload.id = it.msgId
			val fromAccount = it.message?.fromAccount ?: return@forEach
			upload.accid = fromAccount
			(count.msgs as MutableList).add(upload)
			val findMessage = messages.firstOrNull { msg -> it.msgId == msg.msgId }
			(findMessage as BaseViewMessage).message?.apply {
				markHasRead(this)
			}
		}
		messageList.postValue(messages)
		// No request is made when every item was skipped.
		if (count.msgs.isNotEmpty()) {
			// The three subscriber callbacks are empty, so the outcome of the upload has no effect
			// here.
			ImRepository.getImApi().updateToRead(count)
				.applyNetSchedulers()
				.compose(handleResponse())
				.subscribe(
					Consumer { },
					Consumer { },
					Action { }
				)
		}

	}

	/**
	 * Sends the read report and copies each returned read_num onto the matching item's readcount.
	 * Unlike fetchReadCount, it does not store the count in the SDK message. The returned
	 * Disposable belongs to the caller.
	 */
	fun postReadCount(postReadCount: PostReadCount): Disposable {
		return ImRepository.getImApi().allReadList(postReadCount)
			.applyNetSchedulers()
			.compose(handleResponse())
			.subscribe(
				Consumer<TestFetchReadCountResponse> { response ->
					val messages = messageList.value ?: return@Consumer
					response.read_nums.forEach { post ->
						val find = messages.find { item -> item.msgId == post.id }
						(find as BaseViewMessage).readcount = post.read_num
					}
					messageList.postValue(messages)
				},
				Consumer { })
	}

	/**
	 * Like postReadCount, but each returned count is also saved into the message's local extension
	 * through saveReadCount.
	 */
	fun fetchReadCount(fetch: FetchReadCount): Disposable {
		return ImRepository.getImApi().fetchReadList(fetch)
			.applyNetSchedulers()
			.compose(handleResponse())
			.subscribe(
				Consumer<TestFetchReadCountResponse> { response ->
					val messages = messageList.value ?: return@Consumer
					response.read_nums.forEach { post ->
						val find = messages.find { item -> item.msgId == post.id } as BaseViewMessage
						find.readcount = post.read_num
						find.message?.let { message ->
							saveReadCount(message, post.read_num)
						}
					}
					messageList.postValue(messages)
				},
				Consumer { })
	}

	/**
	 * The count is written under read only when a local extension already exists. updateIMMessage
	 * runs in either case.
	 */
	private fun saveReadCount(message: IMMessage, count: Int) {
		message.localExtension?.let {
			it.put("read", count)
			message.localExtension = it
		}
		NIMClient.getService(MsgService::class.java).updateIMMessage(message)
	}

	private fun setLastMessage(imMessage: IMMessage) {
		lastMessage = imMessage
	}

	/**
	 * Packs the conversation id, the message uuid and the conversation type into a
	 * StringTripleHolder and serialises it with Gson. setPushInfo stores the result under
	 * nim_redirect.
	 */
	private fun buildApnsJson(uuid: String): String {
		val apns = StringTripleHolder().apply {
			firstValue = conversation.value!!.id
			secondValue = uuid
			thirdValue = conversation.value!!.type
		}
		return Gson().toJson(apns)
	}

	/**
	 * Turns one raw history page into view items and puts them at the top of the list. The last
	 * raw element becomes the next anchor before filtering, so hidden messages still advance
	 * paging. The kept messages are reversed and a time marker is inserted whenever the
	 * five-minute check against the previous marker passes.
	 */
	private fun buildAndPrependMessages(imMessages: List<IMMessage>) {
		val nimMessages = mutableListOf<NimMessage>()
		val itList = if (imMessages.isEmpty()) {
			listOf()
		} else {
			setLastMessage(imMessages.last())
			imMessages
				.filter { it.isDisplayable() }
				.asReversed()
		}
		if (itList.isNotEmpty()) {
			// Measured from the last marker, not from the previous message. With messages at
			// 10:00, 10:03 and 10:06, the first gets a marker. The 10:03 message does not, being
			// three minutes after the marker. The 10:06 message does, being six minutes after the
			// 10:00 marker.
			var lastTime = 0L
			itList.forEach { message ->
				if (TimeFormatUtils.isGapOverFiveMinutes(message.time, lastTime)) {
					nimMessages.add(NimMessage().apply {
						type = NimMessage.NimMessageType.Time
						content = TimeFormatUtils.formatDayAndTime(message.time)
						time = message.time
						lastTime = message.time
						// The local lastTime shadows the field, so the field is named explicitly.
						// It is only raised, keeping the newest marker time across pages for
						// addTimeMarker.
						if (lastTime > this@ChatMessageRepository.lastTime) {
							this@ChatMessageRepository.lastTime = lastTime
						}
					})
				}
				nimMessages.add(NimMessage(message))
			}
		}

		// Markers and messages alike are stamped with the conversation name and team type. cName
		// must be set.
		nimMessages.forEach {
			it.spaceName = conversation.value!!.cName!!
			it.messageType =
				if (NimTeamExt.TeamType.GROUP.get() == conversation.value!!.type) {
					NimTeamExt.TeamType.GROUP
				} else {
					NimTeamExt.TeamType.C2C
				}
		}
		nimMessages.forEach {
			"it.type = ${it.type}".logErrorDefaultTag()
		}
		val viewMessages = mutableListOf<BaseViewMessage>()
		nimMessages.forEach { item ->
			logDebug("ImChatActivity", "item.type = ${item.type}")
			item.toViewMessage()?.let {
				viewMessages.add(it)
			}
		}
		// An empty result posts nothing. The anchor may still have moved if the raw page had
		// messages that were all filtered out.
		if (viewMessages.isNotEmpty()) {
			messageList.value?.also {
				historyInserted.postValue(true)
			}
			// Inserting at index 0 keeps the list oldest-first, since each page is older than
			// everything already shown.
			messageList.postValue(messageList.value?.also {
				it.addAll(0, viewMessages)
			} ?: viewMessages)
		}
	}

	/**
	 * Appends a time marker when the five-minute check between this message and lastTime passes,
	 * then moves lastTime to this message's time. It serves both outgoing and incoming appends.
	 */
	private fun addTimeMarker(
		viewMessages: MutableList<BaseViewMessage>,
		imMessage: IMMessage
	) {
		if (TimeFormatUtils.isGapOverFiveMinutes(imMessage.time, lastTime)) {
			NimMessage().apply {
				type = NimMessage.NimMessageType.Time
				content = TimeFormatUtils.formatDayAndTime(imMessage.time)
				time = imMessage.time
				this@ChatMessageRepository.lastTime = imMessage.time
			}.toViewMessage()?.let {
				viewMessages.add(it)
			}
		}
	}

	/**
	 * Resolves each queued account on Dispatchers.IO in GlobalScope. A team member from
	 * TeamSessionManager is cached as returned. Otherwise a blocking profile request is tried, and
	 * its body is wrapped in TeamMemberInfo. A null body or any exception caches false.
	 */
	private fun fetchMemberInfo(messages: HashSet<String>) {
		if (messages.isEmpty()) return

		GlobalScope.launch(Dispatchers.IO) {
			messages.forEach { accId ->
				val teamMember = TeamSessionManager.getTeamMember(conversation.value!!.id, accId)
				(teamMember ?: try {
					// execute() blocks until the server answers, which is acceptable only because
					// this runs on the IO dispatcher.
					ImRepository.getImApi().fetchUserProfile(conversation.value!!.identifier, accId)
						.execute().body()
				} catch (e: Exception) {
					null
				}?.let { user ->
					TeamMemberInfo(user = user)
				} ?: false).let { user ->
					userCache[accId] = user
				}
			}
			// Reposts the same list so observers run prepareMessages again and pick the new users
			// up from userCache.
			messageList.postValue(messageList.value)
		}
	}

	/**
	 * Builds an image message and its view item from a local path or a file URI. Only the image
	 * bounds are decoded. The preview size is capped at the configured maximum width and swapped
	 * for sideways EXIF orientations.
	 */
	private fun buildImageMessage(
		filePath: String,
		resentMsg: IMMessage?
	): Pair<IMMessage, ViewImageMessage> {
		val draftPath = Uri.parse(filePath).let { uri ->
			if ("file" == uri.scheme) {
				uri.path!!
			} else {
				filePath
			}
		}

		// With inJustDecodeBounds, decodeFile fills only outWidth and outHeight without allocating
		// pixels.
		val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		BitmapFactory.decodeFile(draftPath, options)

		// The unscaled size is kept for the attachment, while realWidth and realHeight become the
		// preview size.
		var oriWidth = options.outWidth.toLong()
		var oriHeight = options.outHeight.toLong()
		var realWidth = options.outWidth.toLong()
		var realHeight = options.outHeight.toLong()
		if (realWidth >= ImConfig.getMaxImageShowWidth()) {
			realWidth = ImConfig.getMaxImageShowWidth().toLong()
			// Keeps the aspect ratio using a float ratio. For example, if the maximum were 600, a
			// 3000x2000 image would give 600x400. A width exactly at the maximum also takes this
			// path.
			realHeight = (realWidth * (options.outHeight / options.outWidth.toFloat())).toLong()
		}

		// Only the three rotation tags are mapped to degrees. Any other value, or a failed read,
		// leaves 0.
		var orientation = 0
		try {
			val exif = ExifInterface(draftPath)
			when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				ExifInterface.ORIENTATION_ROTATE_90 -> {
					orientation = 90
				}
				ExifInterface.ORIENTATION_ROTATE_180 -> {
					orientation = 180
				}
				ExifInterface.ORIENTATION_ROTATE_270 -> {
					orientation = 270
				}
				else -> {

				}
			}
		} catch (e: Exception) {
			// 如果读取方向失败，使用默认方向
		}

		// A 90 or 270 degree image is stored sideways, so the preview sides swap. If the maximum
		// were 600, a 4000x3000 photo tagged ROTATE_90 would go 600x450 and then 450x600.
		if (orientation == 90 || orientation == 270) {
			val tmpW = realWidth
			realWidth = realHeight
			realHeight = tmpW
		}

		// A resend reuses the original message and its attachment. The draft file is only attached
		// to new messages.
		val message = resentMsg ?: MessageBuilder.createImageMessage(
			conversation.value!!.id,
			SessionTypeEnum.Team,
			File(draftPath)
		)
		(message.attachment as ImageAttachment).apply {
			// For sideways images, the attachment gets the unscaled size with its sides swapped.
			// Otherwise it keeps whatever size the builder set.
			if (orientation == 90 || orientation == 270) {
				height = oriWidth.toInt()
				width = oriHeight.toInt()
			}
		}

		logDebug("resent msg", "attachment.url = ${(message.attachment as ImageAttachment).url}")

		// The view item shows the local draft path, so the picture appears before any upload.
		val viewMessage = ViewImageMessage(
			message.uuid,
			conversation.value!!.id,
			accountId,
			draftPath,
			realWidth,
			realHeight,
			conversation.value!!.type,
			message
		)
		return Pair(message, viewMessage)
	}

	/**
	 * Fills in push text and payload for an outgoing message. It returns without setting any of
	 * these when the account is empty, the conversation id is empty or the own team member cannot
	 * be found. For group chats, the push text is the group_chat string followed by the nickname
	 * and the text. For C2C chats, it is the nickname and the text.
	 */
	private fun setPushInfo(message: IMMessage, messageText: String) {
		val mAccount = SessionStore.imAccount
		if (mAccount.isEmpty()) return
		val mIdentifier = conversation.value!!.id
		if (mIdentifier.isEmpty()) return
		// This runs before the self-member lookup, so the session is marked active even when that
		// lookup then returns early.
		IMPreferencesStore.markSessionActive(message.sessionId)
		val member = TeamSessionManager.getSelfMember(conversation.value!!.id) ?: return
		// 设置发送消息的自定义推送属性
		val config = CustomMessageConfig().apply {
			enablePushNick = false
		}
		message.config = config
		val payload = HashMap<String, Any>()
		payload["nim_redirect"] = buildApnsJson(message.uuid)

		// A conversation type matching neither value gets only nim_redirect in its payload and no
		// push content.
		when (conversation.value!!.type) {
			NimTeamExt.TeamType.GROUP.get() -> {
				message.pushContent = "${getResString(MyApp.instance, R.string.group_chat)}${member.nickname}：$messageText"
				payload["push_title"] = conversation.value!!.cName!!
				payload["push_body"] = "${member.nickname}：$messageText"
			}
			NimTeamExt.TeamType.C2C.get() -> {
				message.pushContent = "${member.nickname}：$messageText"
				payload["push_title"] = member.nickname
				payload["push_body"] = messageText
			}
		}
		message.pushPayload = payload
	}

	/**
	 * New messages are appended right away, behind a time marker if one is due, and
	 * messageAppended is signalled. A resend instead finds the existing item by uuid and sets it
	 * back to Sending, with no new item or marker. Every SDK callback goes to onSendResult, with
	 * an exception reported as code 0, and then signals sendComplete.
	 */
	private fun sendMessage(
		message: IMMessage,
		messageText: String,
		resentMsg: IMMessage?,
		vMessage: BaseViewMessage
	) {
		if (resentMsg != null) {
			messageList.value?.also { list ->
				val viewMessage = list.asSequence()
					.filterIsInstance<BaseViewMessage>()
					.find { item -> item.msgId == message.uuid }
				viewMessage?.also {
					viewMessage.success = NimMessage.Status.Sending
					messageList.postValue(list)
				}
			}
		} else {
			// When no list has been posted yet, a new one is created and becomes messageList.
			val list = messageList.value?.also { messages ->
				addTimeMarker(messages, message)
				messages.add(vMessage)
			} ?: mutableListOf<BaseViewMessage>().also { messages ->
				addTimeMarker(messages, message)
				messages.add(vMessage)
			}
			messageList.postValue(list)
			messageAppended.postValue(true)
		}
		setPushInfo(message, messageText)
		// NETWORK sending
		NIMClient.getService(MsgService::class.java).sendMessage(message, resentMsg != null)
			.setCallback(object : RequestCallback<Void?> {
				override fun onSuccess(param: Void?) {
					logDebug(
						"ImChatRepository",
						"============sendMessage onSuccess========message.attchment=${message.attachment}"
					)
					onSendResult(message, true, 0, resentMsg != null)
					sendComplete.postValue(true)
				}

				override fun onFailed(code: Int) {
					onSendResult(message, false, code, resentMsg != null)
					sendComplete.postValue(true)
				}

				override fun onException(exception: Throwable?) {
					onSendResult(message, false, 0, resentMsg != null)
					sendComplete.postValue(true)
				}
			})

	}

	/**
	 * Sends the first image and waits for its callback before recursing on the rest. At most one
	 * image is in flight and the order is kept. A failure does not stop the chain. For three
	 * images, sendComplete is posted once, after the third callback.
	 */
	private fun sendDraftImagesSequence(messages: List<IMMessage>) {
		if (messages.isEmpty()) return

		// The remaining messages are copied out of the sublist before the asynchronous send
		// starts.
		val messagesToSend = ArrayList(messages.subList(1, messages.size))
		val message = messages[0]
		setPushInfo(message, getResString(MyApp.instance, R.string.draft_pic))
		// NETWORK send
		NIMClient.getService(MsgService::class.java)
			.sendMessage(message, false)
			.setCallback(object : RequestCallback<Void?> {
				override fun onSuccess(param: Void?) {
					onSendResult(message, true, 0, false)
					sendDraftImagesSequence(messagesToSend)
					if (messagesToSend.isEmpty()) {
						sendComplete.postValue(true)
					}
				}

				override fun onFailed(code: Int) {
					onSendResult(message, false, code, false)
					sendDraftImagesSequence(messagesToSend)
					if (messagesToSend.isEmpty()) {
						sendComplete.postValue(true)
					}
				}

				override fun onException(exception: Throwable?) {
					onSendResult(message, false, 0, false)
					sendDraftImagesSequence(messagesToSend)
					if (messagesToSend.isEmpty()) {
						sendComplete.postValue(true)
					}
				}
			})
	}

	/**
	 * Applies the outcome of a send to the list, then tells the chat list about the message. On
	 * success, the item is rebuilt from the sent message. On failure, it is marked SendFail and,
	 * for certain codes, a notice item is appended.
	 */
	private fun onSendResult(
		imMessage: IMMessage,
		isSuccess: Boolean,
		code: Int,
		isResent: Boolean
	) {
		// Without a posted list, nothing at all happens: no status change, no notice and no
		// chat-list event.
		val list = messageList.value ?: return
		if (isSuccess) {
			imMessage.status = MsgStatusEnum.success
			sendSuccess.postValue(true)
			val viewMessage = NimMessage(imMessage).toViewMessage()
			var position = -1
			val target = list.asSequence()
				.filterIsInstance<BaseViewMessage>()
				.find { it.msgId == imMessage.uuid }
			if (target != null) {
				position = list.indexOf(target)
			}
			if (viewMessage != null && position >= 0) {
				list.removeAt(position)
				// A successful resend moves its item to the end of the list. A first send keeps
				// its original slot.
				if (isResent) {
					list.add(viewMessage)
				} else {
					list.add(position, viewMessage)
				}
			}
			messageList.postValue(list)
		} else {
			imMessage.status = MsgStatusEnum.fail
			list.asSequence()
				.filterIsInstance<BaseViewMessage>()
				.find { it.msgId == imMessage.uuid }
				?.also {
					it.success = NimMessage.Status.SendFail
				}
			// In group chats, a notice is added only for codes 802 and 812. Any other failure code
			// leaves just the SendFail mark.
			if (conversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
				val message = NimMessage()
				message.type = NimMessage.NimMessageType.Shutup
				val viewMessage = ViewCustomMessage(message, conversation.value!!.type).apply {
					timestamp = System.currentTimeMillis()
				}
				when (code) {
					// The 802 wording depends on isMyTeam. The other variant names the
					// conversation through the formatted string.
					802 -> {
						if (conversation.value!!.isMyTeam) {
							toastMessage.postValue(MyApp.instance.getString(R.string.im_shut_up))
							viewMessage.customNotice = MyApp.instance.getString(R.string.im_shut_up)
						} else {
							toastMessage.postValue(MyApp.instance.getString(R.string.im_send_kick))
							viewMessage.customNotice = String.format(MyApp.instance.getString(R.string.im_send_kick_with_name), conversation.value!!.cName)
						}
						list.add(viewMessage)
					}
					812 -> {
						toastMessage.postValue(MyApp.instance.getString(R.string.im_cloase_chat))
						viewMessage.customNotice = MyApp.instance.getString(R.string.im_cloase_chat)
						list.add(viewMessage)
					}
				}
			} else {
				// In non-group chats, only 802 adds a notice. isMyTeam decides between a Shutup
				// notice and a Kick notice naming the conversation.
				when (code) {
					802 -> {
						val message = NimMessage()
						if (conversation.value!!.isMyTeam) {
							toastMessage.postValue(MyApp.instance.getString(R.string.im_c2c_shutup))
							message.type = NimMessage.NimMessageType.Shutup
							val viewMessage = ViewCustomMessage(
								message,
								conversation.value!!.type
							).apply {
								timestamp = System.currentTimeMillis()
								customNotice = MyApp.instance.getString(R.string.im_c2c_shutup)
							}
							list.add(viewMessage)
						} else {
							toastMessage.postValue(
								MyApp.instance.getString(
									R.string.im_is_not_group_member,
									conversation.value!!.cName
								)
							)
							message.type = NimMessage.NimMessageType.Kick
							val viewMessage = ViewCustomMessage(
								message,
								conversation.value!!.type
							).apply {
								timestamp = System.currentTimeMillis()
								customNotice = MyApp.instance.getString(
									R.string.im_is_not_group_member,
									conversation.value!!.cName
								)
							}
							list.add(viewMessage)
						}
					}
				}
			}
			messageList.postValue(list)
		}
		// Posted after both outcomes, so the chat list sees failed sends as well.
		val message = NimMessage(imMessage)
		ChatListRepository.postEvent(
			ChatListEvent.ReceiveNewMessage,
			ReceiveNewMessageParams(message)
		)
	}

	/**
	 * hasRead is written only when a local extension already exists, and isRead checks exactly
	 * this key. The SDK update runs either way.
	 */
	private fun markHasRead(message: IMMessage) {
		message.localExtension?.also {
			message.localExtension = it.also { ext -> ext["hasRead"] = true }
		}
		NIMClient.getService(MsgService::class.java).updateIMMessage(message)
	}

	/**
	 * Maps a message type to a view item, stamped with the conversation identifier. Text becomes a
	 * text item and Image becomes an image item. Custom, Notification and Time become custom
	 * items, except a Custom message with a DefaultCustomMessage attachment. Any other type gives
	 * null, and callers drop it.
	 */
	private fun NimMessage.toViewMessage(): BaseViewMessage? {
		return when (this.type) {
			NimMessage.NimMessageType.Text -> {
				ViewTextMessage(this, conversation.value!!.type).also {
					it.identifier = conversation.value!!.identifier
				}
			}
			NimMessage.NimMessageType.Image -> {
				ViewImageMessage(this, conversation.value!!.type).also {
					it.identifier = conversation.value!!.identifier
				}
			}
			NimMessage.NimMessageType.Custom,
			NimMessage.NimMessageType.Notification,
			NimMessage.NimMessageType.Time -> {
				if (this.type == NimMessage.NimMessageType.Custom && this.attachment is DefaultCustomMessage) {
					// The content is overwritten on the NimMessage itself before it is wrapped, so
					// a generic text is shown in place of the unknown custom payload.
					content = getResString(MyApp.instance, R.string.view_conversation_not_supply_message)
					ViewTextMessage(this, conversation.value!!.type).also {
						it.identifier = conversation.value!!.identifier
					}
				} else {
					ViewCustomMessage(this, conversation.value!!.type).also {
						it.identifier = conversation.value!!.identifier
						// Only items carrying a shared public group chat get the conversation id
						// copied into id.
						if (it.sharedPublicGroupChat != null) {
							it.id = conversation.value!!.id
						}
					}
				}
			}
			else -> null
		}
	}

	/**
	 * Decides which SDK messages get a place in the list. Text and images always do. Notifications
	 * show only for member invites in group chats whose attachment has an extension, and for team
	 * updates that set AllMute to a TeamAllMuteModeEnum. Custom messages show unless they carry a
	 * shared topic missing its circle or topic.
	 */
	private fun IMMessage.isDisplayable(): Boolean {
		val nimMessage = NimMessage(this)
		logDebug("ImChatActivity", "item.type = ${nimMessage.type}")
		val shouldDisplayCustom = { viewMessage: ViewCustomMessage ->
			val sharedTopic = viewMessage.sharedTopic
			if (sharedTopic != null) {
				sharedTopic.circle != null && sharedTopic.topic != null
			} else {
				true
			}
		}
		return when (nimMessage.type) {
			NimMessage.NimMessageType.Text -> true
			NimMessage.NimMessageType.Image -> true
			NimMessage.NimMessageType.Notification -> {
				nimMessage.attachment?.run {
					// An attachment that is not a NotificationAttachment returns false from
					// isDisplayable as a whole, not just from this block.
					when ((this as? NotificationAttachment)?.type ?: return false) {
						NotificationType.InviteMember -> conversation.value!!.type == NimTeamExt.TeamType.GROUP.get() && (nimMessage.attachment as MemberChangeAttachment).extension != null
						NotificationType.UpdateTeam -> (this as UpdateTeamAttachment).updatedFields.run {
							containsKey(TeamFieldEnum.AllMute)
								&& get(TeamFieldEnum.AllMute) is TeamAllMuteModeEnum
						}

						else -> false
					}
				} ?: false
			}
			NimMessage.NimMessageType.Custom -> {
				// The ViewCustomMessage is built only to inspect its sharedTopic and is then
				// discarded.
				ViewCustomMessage(nimMessage, conversation.value!!.type)
					.also {
						"viewCustomMessage = $it".logErrorDefaultTag()
					}.run(shouldDisplayCustom)
			}
			else -> false
		}
	}

	/**
	 * Pulls one page older than lastMessage from the server. A short page also stores the
	 * remote-end flag for this conversation, which keeps later loadMessages calls from switching
	 * into remote mode for it again.
	 */
	private fun pullMessageHistory(pageSize: Int) {
		NIMClient.getService(MsgService::class.java)
			.pullMessageHistoryEx(lastMessage, 0, pageSize, QueryDirectionEnum.QUERY_OLD, true)
			.setCallback(object : RequestCallback<List<IMMessage>> {
				override fun onSuccess(param: List<IMMessage>) {
					loadComplete.postValue(true)
					if (param.size < pageSize) {
						noMoreHistory.postValue(true)
						IMPreferencesStore.setRemoteHistoryEnd(conversation.value!!.id)
					}
					buildAndPrependMessages(param)
				}

				override fun onFailed(code: Int) {
					loadComplete.postValue(true)
				}

				override fun onException(exception: Throwable?) {
					loadComplete.postValue(true)
				}
			})
	}

	/**
	 * Adds the id if absent and removes it if present, creating the set on first use.
	 */
	fun toggleCheckbox(msgId: String) {
		val list = checkboxList.value?.also {
			if (it.contains(msgId)) it.remove(msgId) else it.add(msgId)
		} ?: mutableSetOf<String>().also { it.add(msgId) }
		checkboxList.postValue(list)
	}

	/**
	 * Replaces the whole selection with this one id. An empty id just clears the selection.
	 */
	fun selectMessage(msgId: String) {
		val list = checkboxList.value?.also {
			it.clear()
			if (msgId.isNotEmpty()) it.add(msgId)
		} ?: mutableSetOf<String>().also { if (msgId.isNotEmpty()) it.add(msgId) }
		checkboxList.postValue(list)
	}

	/**
	 * Results follow transcript order, not the order of selection. Selected ids no longer in the
	 * list are ignored.
	 */
	fun getCheckedMessages(): List<BaseViewMessage> {
		val checkedMessages = mutableListOf<BaseViewMessage>()
		val checkedList = checkboxList.value ?: mutableSetOf<String>()
		val chatList = messageList.value ?: mutableListOf<BaseViewMessage>()
		chatList.forEach {
			if (checkedList.contains(it.msgId)) {
				checkedMessages.add(it)
			}
		}
		return checkedMessages
	}

	/**
	 * Keeps selected items whose SDK message type is image. Items with no SDK message never match.
	 */
	fun getCheckedImages(): List<BaseViewMessage> {
		val checkedList = checkboxList.value ?: mutableSetOf<String>()
		val chatList = messageList.value ?: mutableListOf<BaseViewMessage>()
		return chatList.filter {
			(it.message?.msgType == MsgTypeEnum.image) && checkedList.contains(it.msgId)
		}
	}
}
