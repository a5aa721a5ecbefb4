package com.renrorel.german.ui.service

import android.content.Intent
import com.renrorel.german.MyApp
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The image download service: it runs in the foreground for one download and stops once that download has ended. */
@RunWith(RobolectricTestRunner::class)
class DownImageServiceTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** A download that fails (the image is not in the user's storage folder) still stops the service and its notification. */
    @Test
    fun aFailedDownloadStopsTheService() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        val intent = Intent(MyApp.instance, DownImageService::class.java).putExtra("DOWN_IMAGE_URL", "$base/files/elsewhere/a.png")
        val service = Robolectric.buildService(DownImageService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue("the service stops once the download has failed", settleUntil { shadowOf(service).isStoppedBySelf })
    }
}
