/*
 * Sends event reports, theme color fetches and settings fetches to a SettingsViewModel instance
 * and delivers the fetch results to caller callbacks. Theme colors are annotated before delivery,
 * and both fetches drop errors through empty handlers.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.SettingResponse
import com.renrorel.german.model.ColorType
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.viewmodel.settings.SettingsViewModel

class SystemViewModel : RxViewModel() {

    private val systemRepository: SettingsViewModel = SettingsViewModel()

    fun reportEvent(identifier: String,
                    type: Int,
                    code: String) {

        systemRepository
                .submitOperate(identifier, type, code)
                .bindToViewModel(this)
    }

    fun fetchThemeColors(themeId: String, colorType: ColorType, succeed: (response: CoterieColorResponse) -> Unit) {

        systemRepository.fetchCoterieColor(themeId, colorType).subscribe({
            // An empty theme_colors list means succeed is never called.
            if (it.theme_colors.isNotEmpty()) {
                it.theme_colors.forEach { color ->
                    color.check = (color.id == themeId)
                    color.size = it.theme_colors.size
                    color.type = colorType
                }
                succeed(it)
            }

        }, {}).bindToViewModel(this)
    }

    fun fetchSettings(succeed: (response: SettingResponse) -> Unit) {
        systemRepository.fetchSettings().subscribe({
            succeed(it)
        }, {}).bindToViewModel(this)
    }
}
