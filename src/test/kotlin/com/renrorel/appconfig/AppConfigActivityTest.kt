package com.renrorel.appconfig

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.renrorel.german.SplashActivity
import com.renrorel.german.TestApp.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 24: the debug screen's custom API entry switches the environment the app runs against and restarts it. */
@RunWith(RobolectricTestRunner::class)
class AppConfigActivityTest {

    @Test
    fun customApiSwitchesTheRunningConfigAndRestartsFromTheLauncher() {
        val activity = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.customApi).setText("http://127.0.0.1:8099")
        activity.findViewById<Button>(R.id.apply).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http", ConfigStore.configInfo.domainParams.schema)
        assertEquals("127.0.0.1:8099", ConfigStore.configInfo.domainParams.apiHost)
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The environment list names each config AppConfig offers, in its order: "Production" switches to production. */
    @Test
    fun theEnvironmentListSwitchesToProduction() {
        val activity = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        val production = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == "Production" }
        spinner.setSelection(production)
        settle(200)
        activity.findViewById<Button>(R.id.apply).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ConfigStore.configInfo.publish)
        assertEquals(ConfigFactory.createDomesticProduction().domainParams.apiHost, ConfigStore.configInfo.domainParams.apiHost)
    }
}
