/*
 * Drives AppConfigActivity under Robolectric. A test types a custom API or picks an environment in
 * the spinner, presses apply, confirms the AlertDialog, idles the main looper, and then checks
 * ConfigStore.configInfo and the launcher intent. switchTo and confirm wrap those steps. restarted
 * checks the splash launch and the process kill, clears the kill record, and initialises
 * ConfigStore again as a new start would. The last test chains two switches and a full
 * phone-and-password login against a BackendServer, showing that the restarted app talks to the
 * stored host.
 */
package com.renrorel.appconfig

import android.content.DialogInterface
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.renrorel.german.MyApp
import com.renrorel.german.SplashActivity
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.InputPhoneNumActivity
import com.renrorel.german.ui.login.LoginActivity
import com.renrorel.german.ui.login.LoginWithPwdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/** Job 24: the debug screen's custom API entry switches the environment the app runs against and restarts it. */
@RunWith(RobolectricTestRunner::class)
class AppConfigActivityTest {

    @Test
    fun customApiSwitchesTheRunningConfigAndRestartsFromTheLauncher() {
        val activity = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
        // The custom entry is split into schema and host: the test expects the schema without
        // "://" and the host with its port.
        activity.findViewById<EditText>(R.id.customApi).setText("http://127.0.0.1:8099")
        activity.findViewById<Button>(R.id.apply).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirm click queues work on the main looper; idling runs it before ConfigStore is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http", ConfigStore.configInfo.domainParams.schema)
        assertEquals("127.0.0.1:8099", ConfigStore.configInfo.domainParams.apiHost)
        // Reading nextStartedActivity consumes that intent, so each check sees only the launch
        // that the switch made.
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The environment list names each config AppConfig offers, in its order: "Production" switches to production. */
    @Test
    fun theEnvironmentListSwitchesToProduction() {
        val activity = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        // The entry is found by its label rather than a fixed index, so reordering the list does
        // not break the test. first throws if no entry has that label.
        val production = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == "Production" }
        spinner.setSelection(production)
        // settle lets the spinner's pending selection callback run before apply reads the choice.
        settle(200)
        activity.findViewById<Button>(R.id.apply).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Production configs have publish set; this test checks that flag together with the host.
        assertTrue(ConfigStore.configInfo.publish)
        // Compared with the factory's own production config, so the test does not depend on the
        // actual host.
        assertEquals(ConfigFactory.createDomesticProduction().domainParams.apiHost, ConfigStore.configInfo.domainParams.apiHost)
    }

    /** Picks [entry] in the environment list and confirms the switch. */
    private fun switchTo(screen: AppConfigActivity, entry: String) {
        val spinner = screen.findViewById<Spinner>(R.id.spinner)
        // Same lookup by label as above; an entry missing from the list makes first throw.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == entry })
        settle(200)
        confirm(screen)
    }

    private fun confirm(screen: AppConfigActivity) {
        screen.findViewById<Button>(R.id.apply).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued restart work, so restarted can inspect the started intent and the kill
        // record.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The switch on [screen] opened the launcher and ended the process, as an app restart does; the start that follows
     * reads the stored config (BaseApp -> ConfigManager.loadConfigs -> ConfigStore.init).
     */
    private fun restarted(screen: AppConfigActivity) {
        assertEquals(SplashActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Robolectric only records the kill instead of ending the test JVM. Clearing the record
        // lets the next switch's kill be checked afresh.
        assertTrue("the switch ends the process", ShadowProcess.wasKilled(Process.myPid()))
        ShadowProcess.clearKilledProcesses()
        // Initialising again with a test config as the default argument reproduces the next start.
        // The assertions after each call show that the switched config, not that default, is what
        // ConfigStore ends up holding.
        ConfigStore.init(MyApp.instance, ConfigFactory.createDomesticTest(), false)
    }

    /**
     * Job 24 from the app's start: Pre-release, then (in the app started again under it) a custom host, the server's.
     * Each switch is stored and ends the process; the app started from the stored config logs in at that host.
     */
    @Test
    fun preReleaseThenACustomHostIsStoredAndTheRestartedAppLogsInThere() {
        val server = BackendServer()
        val base = server.start()
        // try/finally stops the server even when an assertion or a settle fails.
        try {
            val ada = server.seedUser("13800000001", "secret", "Ada")
            val first = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
            switchTo(first, "Pre-release")
            restarted(first)
            // After the first switch and the simulated start, the running host must be the
            // pre-release factory's.
            assertEquals(ConfigFactory.createDomesticPreRelease().domainParams.apiHost, ConfigStore.configInfo.domainParams.apiHost)

            // This screen is built after ConfigStore was initialised again, so it opens under
            // pre-release. The custom host entered next is made on top of it.
            val screen = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
            settle(200)
            screen.findViewById<EditText>(R.id.customApi).setText(base)
            confirm(screen)
            restarted(screen)
            // The custom config made under pre-release gets a fixed name, which the test compares
            // verbatim.
            assertEquals("国内预发布自定义 api", ConfigStore.configInfo.name)
            // Joining the schema, "://" and apiHost must rebuild the server's base string exactly.
            assertEquals(base, "${ConfigStore.configInfo.domainParams.schema}://${ConfigStore.configInfo.domainParams.apiHost}")

            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<View>(R.id.phone).performClick()
            // Each next screen is built from the intent the previous one started, following the
            // app's own navigation path.
            val phone = Robolectric.buildActivity(InputPhoneNumActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            phone.findViewById<EditText>(R.id.phone_num).setText("13800000001")
            phone.findViewById<View>(R.id.next_step_button).performClick()
            // settleUntil returns whether the condition became true. The number check has to go to
            // the server before the password screen is started.
            assertTrue("the number is checked at the server", settleUntil { shadowOf(phone).peekNextStartedActivity() != null })
            val pwd = Robolectric.buildActivity(LoginWithPwdActivity::class.java, shadowOf(phone).nextStartedActivity).setup().get()
            pwd.findViewById<EditText>(R.id.pwd).setText("secret")
            pwd.findViewById<View>(R.id.login_button).performClick()
            // The password screen finishes only after the login reply has been handled.
            assertTrue("the login is answered", settleUntil { pwd.isFinishing })
            // The session token the app stored must belong to the seeded user at the server, which
            // proves the login reached the custom host.
            assertEquals(ada.id, server.userIdOf(SessionStore.token!!.token!!))
        } finally {
            server.stop()
        }
    }
}
