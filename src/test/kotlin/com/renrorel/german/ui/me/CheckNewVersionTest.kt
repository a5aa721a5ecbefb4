/*
 * Tests the me page's version check and DownloadService under Robolectric, against a BackendServer
 * that each test instance starts afresh. checkFromMePage grants storage, reports a connected wifi
 * network, opens MeActivity and taps the me_new_check2 row. The release published with
 * publishVersion then decides whether the "updateInfoDialog" fragment appears. The dialog's update
 * button records a start of DownloadService carrying the release as an UpdateNotice. Robolectric
 * only records service starts, so one test builds DownloadService from the recorded intent to run
 * it.
 */
package com.renrorel.german.ui.me

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.api.persistence.DownloadService
import com.renrorel.german.model.MeItem
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.store.FileStore
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** Job 22: "check for a new version" on the me page offers a newer published release and starts downloading its APK. */
@RunWith(RobolectricTestRunner::class)
class CheckNewVersionTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Opens the me page and taps its version row, as a user on wifi who allowed storage. */
    private fun checkFromMePage(): MeActivity {
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val connectivity = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The arguments are detailed state, type, subtype, availability and state, giving a
        // connected, available wifi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling to the last item lays out the rows at the end of the list, and settle gives
        // them time to bind before the row is searched by its MeItem tag.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(500)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it.tag as? MeItem)?.name == me.getString(R.string.me_new_check2) }.performClick()
        return me
    }

    @Test
    fun newerReleaseIsOfferedAndItsDownloadStarts() {
        server.publishVersion(30700, listOf("Faster feed"))
        val me = checkFromMePage()
        // settleUntil gives false if the dialog never appears, which fails the assertion.
        assertTrue("the update dialog shows", settleUntil { me.supportFragmentManager.findFragmentByTag("updateInfoDialog") != null })
        val dialog = me.supportFragmentManager.findFragmentByTag("updateInfoDialog") as DialogFragment
        dialog.dialog!!.findViewById<View>(R.id.update).performClick()

        // The service start is recorded on the application, not on the activity.
        val started = shadowOf(MyApp.instance).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        val notice = started.getSerializableExtra("updateNotice") as UpdateNotice
        // The notice id is "v" followed by the published number, so 30700 gives "v30700".
        assertEquals("v30700", notice.id)
        // The download URL points at this server's base.
        assertTrue(notice.url!!.startsWith(base))
    }

    /** A release whose APK was downloaded before: the service opens the installer at once and stops. */
    @Test
    fun aReleaseDownloadedBeforeIsInstalledAndTheServiceStops() {
        server.publishVersion(30700, listOf("Faster feed"))
        val me = checkFromMePage()
        assertTrue("the update dialog shows", settleUntil { me.supportFragmentManager.findFragmentByTag("updateInfoDialog") != null })
        (me.supportFragmentManager.findFragmentByTag("updateInfoDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.update).performClick()
        // Written after the tap but before the service runs, since the recorded start only runs at
        // buildService. The file name carries the notice id v30700, so the service finds an APK
        // already there.
        File(FileStore.getDownloadDir(), "quanzi_id_v30700.apk").writeBytes(ByteArray(1))
        // startCommand(0, 1) passes no flags and a start id of 1.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(MyApp.instance).nextStartedService).create().startCommand(0, 1).get()
        // generateSequence drains the recorded activity starts until null; the test passes if any
        // one of them has ACTION_INSTALL_PACKAGE.
        assertTrue("the installer opens", generateSequence { shadowOf(MyApp.instance).nextStartedActivity }.any { it.action == Intent.ACTION_INSTALL_PACKAGE })
        assertTrue("the service stops", shadowOf(service).isStoppedBySelf)
    }

    /** A forced release: its dialog shows no close button and stays once its download has started. */
    @Test
    fun aForcedReleaseCannotBeDismissed() {
        server.publishVersion(30700, listOf("Security fix"), force = true)
        val me = checkFromMePage()
        assertTrue("the update dialog shows", settleUntil { me.supportFragmentManager.findFragmentByTag("updateInfoDialog") != null })
        val dialog = me.supportFragmentManager.findFragmentByTag("updateInfoDialog") as DialogFragment
        // Not VISIBLE covers both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, dialog.dialog!!.findViewById<View>(R.id.close).visibility)
        dialog.dialog!!.findViewById<View>(R.id.update).performClick()
        // A fixed wait, since the check is that nothing closes the dialog.
        settle(300)
        assertTrue("the dialog stays", dialog.dialog?.isShowing == true)
    }

    /** An optional release: its dialog's close button shows (it drew nothing) and closes the dialog without a download. */
    @Test
    fun anOptionalReleaseIsClosedByItsCloseButton() {
        server.publishVersion(30700, listOf("Faster feed"))
        val me = checkFromMePage()
        assertTrue("the update dialog shows", settleUntil { me.supportFragmentManager.findFragmentByTag("updateInfoDialog") != null })
        val dialog = me.supportFragmentManager.findFragmentByTag("updateInfoDialog") as DialogFragment
        val close = dialog.dialog!!.findViewById<ImageView>(R.id.close)
        // isShown needs the button and all its ancestors to be visible; a null drawable would mean
        // an empty button.
        assertTrue("the close button is drawn", close.isShown && close.drawable != null)
        close.performClick()
        settle(300)
        assertTrue("the dialog closes", dialog.dialog?.isShowing != true)
        // No service start was recorded, so close did not begin a download.
        assertNull(shadowOf(MyApp.instance).nextStartedService)
    }

    @Test
    fun theRunningVersionIsNotOfferedAgain() {
        server.publishVersion(30638, listOf("This build"))
        val me = checkFromMePage()
        // A fixed wait long enough for the check to answer, since the assertion is that no dialog
        // appears.
        settle(1500)
        assertNull(me.supportFragmentManager.findFragmentByTag("updateInfoDialog"))
    }
}
