/*
 * Handles a system notification opened through the push SDK's popup activity. The extras are
 * forwarded to SplashActivity, and then this activity closes itself.
 */
package com.renrorel.german.push

import android.content.Intent

import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.renrorel.german.SplashActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug

class DuodianPushPopupActivity : AndroidPopupActivity() {
    override fun onSysNoticeOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
        logDebug("DuodianPushPopupActivity", "title：$title" + ",summary：$summary" + ",map：${AppConfig.jsonMapper.toJson(extraMap)}")

        val intent = Intent(this, SplashActivity::class.java)
        // The extra map is serialized to a JSON string and stored under pushExtraMap.
        intent.putExtra(KeyConstants.pushExtraMap, AppConfig.jsonMapper.toJson(extraMap))

        startActivity(intent)
        // Calling finish keeps this pass-through screen off the back stack.
        finish()
    }
}
