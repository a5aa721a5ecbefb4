/*
 * Handles the server's answer to a request to enter a live session and chooses which screen, if
 * any, opens. The response is checked in order: status 2 with no transcode URL, broadcast status 3
 * and broadcast status 5 each show a toast and stop. Otherwise a non-guest role goes straight to
 * PlayLiveActivity. A guest must first grant camera and microphone access before LiveActivity
 * opens. Both paths post a float window close event through EventBus before starting the screen.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.R
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.string as getContextString
import com.renrorel.german.ui.home.coterie.live.LiveActivity
import com.renrorel.german.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.utils.ToastUtils
import com.werb.azure.Azure
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Built for each request with the activity and both ids, then passed to subscribe as the success
 * consumer; it holds no other state.
 */
class AccessLiveResponseHandler(
    private val activity: AppCompatActivity,
    private val identifier: String,
    private val liveId: String
) : Consumer<AccessLiveResponse> {

    override fun accept(t: AccessLiveResponse) {
        // isNullOrEmpty is also true when datumTranscode itself is null, so status 2 with no
        // transcode object stops here too.
        if (t.datumStatus == 2 && t.datumTranscode?.url.isNullOrEmpty()) {
            ToastUtils.showToast(activity.getContextString(R.string.live_file_not_ready))
            return
        }
        if (t.broadcastStatus == 3) {
            ToastUtils.showToast(activity.getContextString(R.string.live_over))
            return
        }
        if (t.broadcastStatus == 5) {
            ToastUtils.showToast(activity.getContextString(R.string.live_already_close))
            return
        }
        if (t.curMemberRole != "guest") {
            activity.lifecycleScope.launch {
                // 如果有浮窗展示 应该关闭浮窗页面执行跳转页面
                if (FloatWindowManager.getInstance().isWindowShowing) {
                    EventBus.getDefault().post(FloatWindowCloseArgs("accessLive"))
                    // The close event goes out either way; only a showing window gets a 300 ms
                    // pause before the next screen starts.
                    delay(300)
                } else {
                    EventBus.getDefault().post(FloatWindowCloseArgs("accessLive"))
                }
                PlayLiveActivity.start(activity, identifier, liveId, t)
            }
        } else {
            Azure(activity)
                .permissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                ).subscribe {
                    // When the permission result is false, nothing is shown and no screen opens.
                    if (it) {
                        activity.lifecycleScope.launch {
                            // 如果有浮窗展示 应该关闭浮窗页面执行跳转页面
                            if (FloatWindowManager.getInstance().isWindowShowing) {
                                EventBus.getDefault().post(FloatWindowCloseArgs("accessLive"))
                                delay(300)
                            } else {
                                EventBus.getDefault().post(FloatWindowCloseArgs("accessLive"))
                            }
                            LiveActivity.start(activity, identifier, liveId, t)
                        }
                    }
                }.request()
        }
    }
}
