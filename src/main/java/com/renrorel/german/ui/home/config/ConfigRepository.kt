/*
 * Fetches the tip config from the server and publishes its amount and colour lists into
 * TipConfigStore's LiveData. A valid response is saved to a hidden .config file in the cache
 * directory before it is published. An invalid one is replaced by the cached copy, which itself
 * falls back to the bundled tuo_ta_config.json asset. TipConfigStore also calls readCachedConfig
 * to fill empty LiveData lazily. Sort patterns are never posted by this class.
 */
package com.renrorel.german.ui.home.config

import android.annotation.SuppressLint
import android.util.Log
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.home.config.vo.TuoTaConfig
import com.renrorel.german.ui.home.config.vo.isInValid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.text.Charsets.UTF_8

@SuppressLint("CheckResult")
class ConfigRepository {

    private val logTag = "ConfigRepository"

    /**
     * The network call runs on the io scheduler and results arrive on the main thread. The
     * returned Disposable is the caller's to dispose.
     */
    fun loadConfig(): Disposable {
        return ConfigReq.getConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxTransformers.handleResponse(null, true, false))
                .subscribe(
                        { config ->
                            if (config != null) {
                                // An invalid server config falls back to the cached one
                                if (config.isInValid()) {
                                    // If the cache file is missing, this result may come from the
                                    // bundled asset rather than an earlier server response.
                                    val cacheConfig = readCachedConfig()
                                    if (cacheConfig != null && !cacheConfig.isInValid()) {
                                        TipConfigStore.getAmounts().postValue(cacheConfig.tip_amount_list)
                                        TipConfigStore.getColors().postValue(cacheConfig.tip_ranking_color_list)
                                    }
                                } else {
                                    // The cache is written before posting, so later lazy reads in
                                    // TipConfigStore see the same lists that were just published.
                                    writeCachedConfig(config)
                                    TipConfigStore.getAmounts().postValue(config.tip_amount_list)
                                    TipConfigStore.getColors().postValue(config.tip_ranking_color_list)
                                }
                            }
                        },
                        {
                            readCachedConfig()
                        }
                )
    }

    /**
     * Tries the .config cache first and then the bundled asset. It returns null only if the asset
     * read or parse throws, and it can return an asset config that is itself invalid.
     */
    fun readCachedConfig(): TuoTaConfig? {
        try {
            val found = File(FileStore.getCacheDir(), ".config")
            var config: TuoTaConfig? = null
            if (found.exists()) {
                config = try {
                    // A malformed cache file yields null here instead of aborting, so the asset
                    // fallback below still runs.
                    Gson().fromJson<TuoTaConfig>(found.readText(), TuoTaConfig::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            // Missing or invalid cache falls back to the bundled asset
            if (config == null || config.isInValid()) {
                val json = MyApp.instance.assets.open("tuo_ta_config.json")
                config = Gson().fromJson(json.readBytes().toString(UTF_8), TuoTaConfig::class.java)
            }

            return config

        } catch (e: Exception) {
            Log.d(logTag, "write to sdcard error = ${e.message}")
            return null
        }
    }

    /**
     * Overwrites the whole cache file with the Gson JSON of the config; failures are only logged.
     */
    private fun writeCachedConfig(config: TuoTaConfig) {
        try {
            val found = File(FileStore.getCacheDir(), ".config")
            if (!found.exists()) {
                found.createNewFile()
            }

            found.writeText(Gson().toJson(config))

        } catch (e: Exception) {
            Log.d(logTag, "write to sdcard error = ${e.message}")
        }

    }
}
