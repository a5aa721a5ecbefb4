/*
 * Holds the login session and app settings as typed properties backed by two SharedPreferences
 * files: main_config for per-login data and common_config for the privacy agreement. The token and
 * user are stored as Gson JSON. Setting user saves it and, when its access token is new, stores
 * that token and runs the analytics, app, IM and push login hooks. logout undoes this by clearing
 * caches, IM, the push alias, drafts and main_config, then emits a session event that is throttled
 * before it reaches EventBus.
 */
package com.renrorel.german.store

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.renrorel.german.BaseApp
import com.renrorel.german.MyApp
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.AppDatabase
import com.renrorel.german.db.cache.AppCacheDatabase
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.ui.login.SessionEvent
import com.renrorel.german.ui.login.Token
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.clearContextSP as clearPreferences
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.VoiceSpeedPicker
import com.tencent.mmkv.MMKV
import com.tendcloud.tenddata.TCAgent
import com.tendcloud.tenddata.TDAccount
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * 用户数据存储对象
 */
object SessionStore : KodeinAware {
    /**
     * Returns this same object, so SessionStore.UserStore and SessionStore share identical state.
     */
    val UserStore: SessionStore get() = this

    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Resolved lazily from Kodein under the tag MMKV_DEFAULT; logout wipes every entry in it.
     */
    private val mmkv: MMKV by instance("MMKV_DEFAULT")

    var shownMarkPopHint: Boolean
        set(value) {
            saveBoolean("shown_mark_pop_hint", value)
        }
        get() = mainPrefs.getBoolean("shown_mark_pop_hint", false)


    var imAccount: String
        set(value) {
            saveString("im_account", value)
        }
        get() = mainPrefs.getString("im_account", "")

    var imToken: String
        set(value) {
            saveString("im_token", value)
        }
        get() = mainPrefs.getString("im_token", "")

    fun setQuickAccount(value: String) {
        saveString("quick_account", value)
    }

    // Nothing reads the password back, so it is not kept on disk; a stored one is removed.
    fun setQuickPassword(value: String) {
        mainPrefs.edit().remove("quick_password").commit()
    }

    fun setHwkey(value: String) {
        saveString("hwkey", value)
    }


    var shortcut: Boolean
        get() = mainPrefs.getBoolean("shortcut", false)
        set(v) {
            saveBoolean("shortcut", v)
        }

    /**
     * 持有的Token对象
     */
    var token: Token?
        set(value) {
            // Gson writes a null token as the text "null", which the getter below parses back to
            // null.
            val json = Gson().toJson(value)
            saveString("token", json)
            logDebug(msg = "save token succeed")
        }
        get() {
            // A missing or empty entry returns null without reaching Gson.
            val json = mainPrefs.getString("token", null)
            if (!TextUtils.isEmpty(json)) {
                return Gson().fromJson(json, Token::class.java)
            }
            return null
        }


    /**
     * 获取当前登录用户信息
     */
    /**
     * 保存持有的用户信息
     */
    var user: UserInfo?
        get() {
            // Each read parses the JSON again, so callers get a fresh UserInfo, and changes to it
            // are lost unless it is assigned back.
            val json = mainPrefs.getString("user", "")

            if (TextUtils.isEmpty(json)) {
                return null
            }
            val user = Gson().fromJson(json, UserInfo::class.java)
            return user
        }

        set(value) {
            val json = Gson().toJson(value)
            val isSucceeded = saveString("user", json)
            // The login steps depend on the access token. A null user, or one without
            // access_token, is only saved. A token equal to the stored one returns here, before
            // those steps run again.
            value?.access_token?.also {
                if (token != null && it.token == token?.token) {
                    return
                }
                // The token is saved before the hooks below, so isGuest already reports false when
                // listeners handle SessionEvent(true).
                token = it
                TCAgent.onLogin(value?.id, TDAccount.AccountType.ANONYMOUS, value?.nickname)
                // If the user JSON failed to commit, only the analytics login above has run; the
                // app, EventBus, IM and push steps need a successful save.
                if (isSucceeded) {

                    BaseApp.onUserLogin()
                    EventBus.getDefault().post(SessionEvent(true))
                    ImSession.ensureLoggedIn()
                    logDebug("push", "set user  initCloudChannel")
                    val pushService: CloudPushService = PushServiceFactory.getCloudPushService()
                    val deviceId = pushService.getDeviceId()
                    // With no push device id yet, the cloud channel is initialised; otherwise the
                    // existing device is bound to the account.
                    if (deviceId == null || deviceId.length == 0) {
                        BaseApp.initCloudChannel(MyApp.instance)
                    } else {
                        BaseApp.bindPushAccount(MyApp.instance)
                    }
                }
            }

        }

    private var mainConfigName = "main_config"
    private var commonConfigName = "common_config"
    /**
     * Opened once at object initialisation. Every save helper commits synchronously and returns
     * whether the write reached disk.
     */
    private val mainPrefs: SharedPreferences = BaseApp.instance.getSharedPreferences(mainConfigName, Context.MODE_PRIVATE)
    private val commonPrefs: SharedPreferences = BaseApp.instance.getSharedPreferences(commonConfigName, Context.MODE_PRIVATE)

    var checkUpdateId: String
        get() = mainPrefs.getString("check_update_id", "")
        set(value) {
            saveString("check_update_id", value)
        }
    var checkNoticeId: String
        get() = mainPrefs.getString("check_notice_id", "")
        set(value) {
            saveString("check_notice_id", value)
        }
    /**
     * Returns -1 until a count has been saved.
     */
    var checkUpdateCount: Int
        get() = mainPrefs.getInt("check_update_count", -1)
        set(value) {
            saveInt("check_update_count", value)
        }
    var checkNoticeCount: Int
        get() = mainPrefs.getInt("check_notice_count", -1)
        set(value) {
            saveInt("check_notice_count", value)
        }
    /**
     * Kept in commonPrefs, so the main_config clear in logout leaves this flag as it was.
     */
    var privateProtocolAgree: Boolean
        get() = commonPrefs.getBoolean("private_protocol_agree", false)
        set(value) {
            saveBoolean("private_protocol_agree", value, commonPrefs)
        }


  //添加新的uuid存储key
    var newUuidDeviceId: String
        get() = mainPrefs.getString("new_uuid_device_id", "")
        set(value) {
            saveString("new_uuid_device_id", value)
        }
    /**
     * 清空数据并推送登出事件
     */
    fun logout(needClearCache: Boolean = false, killMyself: Boolean = false) {
        // The caller asks for cache clearing, but it is forced on when a logged-in user logs out
        // without killing the process.
        var clearCache = needClearCache
        mmkv.clearAll()
        SingleCoterieCache.clearCoteries()

        // Read before main_config is cleared below, because the id is needed to remove the push
        // alias.
        val user = SessionStore.user
        val userId: String? = user?.id
        val pushService = PushServiceFactory.getCloudPushService()
        logDebug("push", "logout  userId $userId")
        userId?.also {
            // 已登录用户登出且不结束进程时，清除缓存
            if (!killMyself) {
                clearCache = true
            }
            pushService.removeAlias(it, RemoveAliasCallback())
        }
        ImSession.logout()

        val mContext = MyApp.instance
        mContext.clearPreferences()
        // 登出时清空草稿
        val appDatabase = AppDatabase.getInstance()
        // Both database wipes run on IO coroutines in GlobalScope. logout therefore returns before
        // they finish, and their order relative to the later steps is not fixed.
        GlobalScope.launch(Dispatchers.IO) {
            appDatabase.runInTransaction(Runnable { appDatabase.getDraftNoteDao().deleteAll() })
        }

        // 登出时清除首页/动态缓存数据
        val appCacheDatabase = AppCacheDatabase.getInstance()
        GlobalScope.launch(Dispatchers.IO) {
            appCacheDatabase.runInTransaction(Runnable {
                appCacheDatabase.getHomeDataCacheDao().deleteAll()
                appCacheDatabase.getFeedDataCacheDao().deleteAll()
            })
        }

        // Clearing main_config removes the token, user, IM credentials and update counters
        // together; after that isGuest reports true.
        val mainEditor = mainPrefs.edit()
        mainEditor.clear()
        val result = mainEditor.commit()
        // The logged-out event is emitted only when the clear committed, and it carries the final
        // clearCache and killMyself values.
        if (result) sessionEvents.onNext(SessionEvent(false, clearCache, killMyself))
        ChatListRepository.logout()
        VoiceSpeedPicker.clearSpeeds()
    }

    /**
     * Carries logged-out events; the subscription in init forwards them to EventBus through
     * EventPoster.
     */
    private val sessionEvents: PublishSubject<SessionEvent> = PublishSubject.create<SessionEvent>()

    /**
     * Must stay below sessionEvents, because object initialisers run in textual order.
     * throttleFirst passes the first event and drops others for the next 2000 ms, so two logouts
     * 500 ms apart post one event.
     */
    init {
        sessionEvents.throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe(EventPoster)
    }

    private object EventPoster : Consumer<SessionEvent> {
        override fun accept(sessionEvent: SessionEvent) {
            postEvent(sessionEvent)
        }

        private fun postEvent(sessionEvent: SessionEvent) {
            EventBus.getDefault().post(sessionEvent)
        }
    }

    /**
     * The result of removing the push alias is only logged; logout does not wait for it.
     */
    private class RemoveAliasCallback : CommonCallback {
        override fun onSuccess(response: String) {
            logDebug("push", "logout  removeAlias onSuccess")
            logDebug("Ali-Push-bind-user", "remove user failed Success")
        }

        override fun onFailed(errorCode: String, errorMessage: String) {
            logDebug("push", "logout  removeAlias onFailed")
        }
    }

    private fun saveString(key: String, value: String): Boolean {
        val editor = mainPrefs.edit()
        editor.putString(key, value)
        return editor.commit()
    }

    private fun saveInt(key: String, value: Int): Boolean {
        val editor = mainPrefs.edit()
        editor.putInt(key, value)
        return editor.commit()
    }

    /**
     * Without prefs the value goes to mainPrefs; privateProtocolAgree is the only caller that
     * passes commonPrefs.
     */
    private fun saveBoolean(key: String, value: Boolean, prefs: SharedPreferences? = null): Boolean {
        val editor = (prefs?.edit() ?: mainPrefs.edit())
        editor.putBoolean(key, value)
        return editor.commit()
    }


    /**
     * A visitor: nobody is logged in.
     */
    fun isGuest(): Boolean = token?.token.isNullOrEmpty()
}
