/*
 * Exposes settings, theme and operation-report calls of SettingsApi, which is resolved through
 * Kodein from the application's closest container. The fetch methods return Observables wrapped by
 * applyNetSchedulers and handleResponse and leave subscribing to the caller. submitOperate instead
 * builds a JSON request body, subscribes itself and returns the Disposable, which the caller must
 * keep in order to cancel the call.
 */
package com.renrorel.german.network.viewmodel.settings

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.SettingResponse
import com.renrorel.german.model.ColorType
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.SettingsApi as SystemApi
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import okhttp3.RequestBody
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import org.kodein.di.TypeReference

class SettingsViewModel : KodeinAware {
    /**
     * Both delegates are lazy, so the container and then systemApi are looked up on first use
     * rather than at construction.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val systemApi: SystemApi by instance()

    fun fetchCoterieColor(themeId: String, colorType: ColorType): Observable<CoterieColorResponse> {
        return RxTransformers
            .applyNetSchedulers(systemApi.getAllThemes())
            .compose(RxTransformers.handleResponse())
    }

    fun submitOperate(identifier: String, operateType: Int, code: String): Disposable {
        // For identifier "a1", operateType 2 and code "x", the body is
        // {"identifier":"a1","operateType":2,"code":"x"}, with operateType sent as a JSON number.
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("operateType", operateType)
        json.addProperty("code", code)

        val s = RequestBody.create(AppUrlConfig.jsonMediaType, json.toString())
        // handleResponse receives the identifier here, unlike the no-argument form used by the
        // fetch methods.
        return systemApi
            .reportToastOperate(s)
            .compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse(identifier))
            .subscribe(PraiseSuccessHandler, PraiseErrorHandler)
    }

    private object PraiseSuccessHandler : Consumer<JsonObject> {
        override fun accept(t: JsonObject) {
            handleSuccess(t)
        }

        private fun handleSuccess(json: JsonObject) {

        }
    }

    private object PraiseErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }

    /**
     * Uses the same scheduler and response pipeline as fetchCoterieColor.
     */
    fun fetchSettings(): Observable<SettingResponse> {
        return RxTransformers
            .applyNetSchedulers(systemApi.getSettings())
            .compose(RxTransformers.handleResponse())
    }

    /**
     * A Kodein TypeReference subclass fixed to SystemApi, which captures that type as a token.
     */
    class SystemApiBinding : TypeReference<SystemApi>()
}
