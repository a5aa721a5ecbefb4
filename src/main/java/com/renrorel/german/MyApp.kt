/*
 * Sets up the application process: onCreate starts a background-priority handler thread, runs
 * base-class setup, registers the Weibo SDK, initializes MMKV and runs SdkInitializer, in that
 * order. A lazily built Kodein container serves injected objects: an MMKV store tagged
 * MMKV_DEFAULT, a Gson, and one Retrofit-created interface per API type, all using
 * AppUrlConfig.apiBaseUrl. Each binding is a singleton, so the first retrieval builds the object
 * and later retrievals reuse it. Only CoterieApi is bound twice, untagged and under
 * "SingleCoterie", and it and FileDownloadApi use other ApiClient builders.
 */
package com.renrorel.german

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.network.ApiClient
import com.renrorel.german.network.api.AccountApi
import com.renrorel.german.network.api.ChatApi
import com.renrorel.german.network.api.CommentApi
import com.renrorel.german.network.api.CoterieApi
import com.renrorel.german.network.api.CourseApi
import com.renrorel.german.network.api.FileDownloadApi
import com.renrorel.german.network.api.LiveApi
import com.renrorel.german.network.api.MallApi
import com.renrorel.german.network.api.NotificationApi
import com.renrorel.german.network.api.PinnedLabelApi
import com.renrorel.german.network.api.PunchApi
import com.renrorel.german.network.api.PushApi
import com.renrorel.german.network.api.SearchApi
import com.renrorel.german.network.api.SettingsApi
import com.renrorel.german.network.api.TopicApi
import com.renrorel.german.network.api.UserApi
import com.renrorel.german.network.api.VideoAuthApi
import com.renrorel.german.network.api.VideoCardApi
import com.renrorel.german.network.api.VipApi
import com.renrorel.german.network.api.WalletApi
import com.renrorel.german.share.ShareApi
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.SdkInitializer
import com.renrorel.german.utils.logDebug
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.tencent.mmkv.MMKV
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.androidXModule
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import com.google.gson.Gson

class MyApp : BaseApp(), KodeinAware {
    companion object {
        /**
         * Read on every use rather than when the companion is loaded; it has to be used after the
         * application object has been set up.
         */
        val instance: BaseApp get() = BaseApp.getInstance()
        /**
         * Bound to the main looper, so anything posted through it from any thread runs on the UI
         * thread.
         */
        val handler = Handler(Looper.getMainLooper())
        private val handlerThread =
            HandlerThread("OnNewMessageRecv", Process.THREAD_PRIORITY_BACKGROUND)
    }

    override fun onCreate() {
        // Started before super.onCreate(), so the thread's looper can be obtained during
        // base-class setup. The thread is held in the companion, so there is only one per process
        // and it is started only here, once (a test host may create the application more than once).
        if (handlerThread.state == Thread.State.NEW) handlerThread.start()
        super.onCreate()
        initDialogQueues()
        logDebug("MyApp=================", ConfigManager.configInfo.thirdSdkKey.wb_app_key)
        // The Weibo app key is read from ConfigManager.configInfo at this point, so that
        // configuration has to be readable by the time onCreate gets here.
        WbSdk.install(
            this, AuthInfo(
                this,
                ConfigManager.configInfo.thirdSdkKey.wb_app_key,
                AppUrlConfig.weiboCallbackLink,
                null
            )
        )

        // MMKV.initialize has to run before any MMKV store is opened. The MMKV_DEFAULT binding
        // calls defaultMMKV only on first retrieval, so it relies on this line having run first.
        // The returned root directory is only logged.
        val rootDir = MMKV.initialize(this)
        logDebug("App", "mmkv root: $rootDir")
        // Runs after MMKV.initialize, so MMKV stores opened during this call are already usable.
        SdkInitializer.getInstance(this).initialize()
    }

    /**
     * Kodein.lazy defers building the container until kodein is first read. This matters because
     * appModule and apiModule are declared below, so their initializers run after this one.
     * Building the container eagerly here would import modules that are still null.
     */
    override val kodein by Kodein.lazy {
        import(androidXModule(this@MyApp))
        import(appModule)
        import(apiModule)
    }

    private val appModule = Kodein.Module("App") {
        // 创建一个键,该键的类型为MMKV,标记为MMKV_DEFAULT.后续构建这个类型的时候可直接获取
        bind<MMKV>(tag = "MMKV_DEFAULT") with singleton { MMKV.defaultMMKV() }
        bind<Gson>() with singleton { Gson() }
    }

    /**
     * Each binding reads AppUrlConfig.apiBaseUrl and builds its interface only on first retrieval.
     * That instance, with that base URL, is then kept for the life of the container.
     */
    private val apiModule = Kodein.Module("Api") {
        bind<AccountApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(AccountApi::class.java)
        }
        bind<VipApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(VipApi::class.java)
        }

        bind<SettingsApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(SettingsApi::class.java)
        }

        bind<VideoCardApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(VideoCardApi::class.java)
        }

        bind<CoterieApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(CoterieApi::class.java)
        }

        bind<TopicApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(TopicApi::class.java)
        }

        bind<CommentApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(CommentApi::class.java)
        }

        bind<ChatApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(ChatApi::class.java)
        }

        bind<NotificationApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(NotificationApi::class.java)
        }
        
        bind<UserApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(UserApi::class.java)
        }

        bind<WalletApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(WalletApi::class.java)
        }

        bind<PushApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(PushApi::class.java)
        }

        bind<SearchApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(SearchApi::class.java)
        }

        bind<PunchApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(PunchApi::class.java)
        }

        bind<VideoAuthApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(VideoAuthApi::class.java)
        }

        bind<PinnedLabelApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(PinnedLabelApi::class.java)
        }

        bind<LiveApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(LiveApi::class.java)
        }
        bind<MallApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(MallApi::class.java)
        }

        bind<ShareApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(ShareApi::class.java)
        }

        bind<CourseApi>() with singleton {
            ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(CourseApi::class.java)
        }
        // The "SingleCoterie" tag lets this binding coexist with the untagged CoterieApi above.
        // Callers get this one only by asking for that tag, and it is built through getRetrofitV2
        // instead of getRetrofit.
        bind<CoterieApi>("SingleCoterie") with singleton {
            ApiClient.getRetrofitV2(AppUrlConfig.apiBaseUrl).create(CoterieApi::class.java)
        }
        // Built through getRetrofitV3, unlike the other APIs. As with them, the instance is
        // created once, on first retrieval.
        bind<FileDownloadApi>() with singleton {
            ApiClient.getRetrofitV3(AppUrlConfig.apiBaseUrl).create(FileDownloadApi::class.java)
        }
    }
}
