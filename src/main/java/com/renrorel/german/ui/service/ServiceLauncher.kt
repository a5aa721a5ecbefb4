/*
 * Starts UploadService as a foreground service, passing the identifier under the KeyConstants key.
 * startWithOption also sends the ThreadOption as its ordinal Int, so reordering ThreadOption
 * constants changes which option a given number selects.
 */
package com.renrorel.german.ui.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.renrorel.german.utils.KeyConstants

/**
 * Describe: 服务启动器
 */
object ServiceLauncher {
    fun start(context: Context, identifier: String) {
        val intent = Intent(context, UploadService::class.java)
            .apply {
                putExtra(KeyConstants.keys.identifierKey(), identifier)
            }
        // On Android O and later the started service must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(context, intent)
    }

    fun startWithOption(context: Context, identifier: String, uploadOption: UploadService.ThreadOption) {
        val intent = Intent(context, UploadService::class.java)
            .apply {
                putExtra(KeyConstants.keys.identifierKey(), identifier)
                putExtra(KeyConstants.keys.uploadOptionKey(), uploadOption.ordinal)
            }
        ContextCompat.startForegroundService(context, intent)
    }
}
