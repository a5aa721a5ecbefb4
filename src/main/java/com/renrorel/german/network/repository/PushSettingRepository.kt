/*
 * Reads and changes push-notification settings through the injected push API. Each call goes
 * through the shared network scheduler transformer and then the handleResponse transformer, in
 * that order. The API comes from the application's Kodein container.
 */
package com.renrorel.german.network.repository

import android.content.Context
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.model.ItemStatus
import com.renrorel.german.model.PushResponse
import com.renrorel.german.network.api.PushApi as SettingApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class PushSettingRepository : KodeinAware {
    /**
     * Kodein is found from the application instance, so callers do not have to pass a context to
     * create the repository.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance as Context)

    private val settingApi: SettingApi by instance()

    fun getPushSetting(): Observable<PushResponse> {
        return settingApi.getPushSettings().applyNetSchedulers().compose(handleResponse())
    }
    fun updatePushSetting(type: Int, enable: Boolean): Observable<Void> {
        val json = JsonObject()
        // The notification type decides which push setting key is sent
        when (type) {
            ItemStatus.stateSuccess -> {
                json.addProperty("reply", enable)
            }
            ItemStatus.stateError -> {
                json.addProperty("like", enable)
            }
            else -> {
                json.addProperty("mention", enable)
            }
        }
        return (settingApi.setInteractPush(json.jsonToRequestBody())).applyNetSchedulers().compose(handleResponse())
    }
}
