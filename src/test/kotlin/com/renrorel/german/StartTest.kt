/*
 * Runs the app under Robolectric with native graphics, starting from its launcher activity against
 * a BackendServer that each test instance creates and stops. The first test seeds users and spaces
 * and logs in before building the splash. It then follows the Intent the splash started into
 * NewHomeActivity and switches spaces through the drawer. The second test answers the splash's
 * permission request with denials and inspects the AskDialog. Both use TestApp's settle helpers to
 * let posted work run before state is read.
 */
package com.renrorel.german

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Coterie
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.feed.CoterieFragment
import com.renrorel.german.widget.dialog.AskDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a device runs it: the manifest's application (MyApp) and its launcher (SplashActivity),
 * with the backend stand-in on loopback and the app's API host set to it. A user who logged in earlier finds
 * the spaces the server holds for them in the home screen's drawer, opened from a space's page to switch spaces.
 * Each screen reached is saved as a PNG in target/screens. README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    private val server = BackendServer()
    /**
     * Declared after server because Kotlin initialises properties top to bottom, so serve receives
     * a built server; base is what loginEarlier logs in against.
     */
    private val base = serve(server)

    /**
     * Runs after every test, including a failed one, so no server outlives its test.
     */
    @After
    fun stop() = server.stop()

    @Test
    fun launcherReachesHomeWithTheUsersSpaces() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        val other = server.seedUser("13800000002", "secret", "Bob")
        server.seedSpace(user.id, "German A1")
        server.seedSpace(user.id, "Grammar Club")
        // A second user's space, so the server holds a space the logged-in user has not joined.
        server.seedSpace(other.id, "Not joined")
        // Done before the splash is built, so the start finds a user already logged in.
        loginEarlier(base, "13800000001", "secret")
        // Granted up front so the splash takes the normal path rather than the denial path the
        // second test covers.
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        screenshot(splash, "1-splash")
        settle(1000)
        val next = shadowOf(splash).nextStartedActivity
        // The `!!` fails the test outright if the started Intent names no component.
        assertEquals(NewHomeActivity::class.java.name, next.component!!.className)

        // Built from the splash's own Intent so home receives whatever the splash put in it.
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, next).setup().get()
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        // The result is kept and asserted after the screenshot, so the image is saved even when
        // the drawer stays short.
        val listed = settleUntil { (drawer.adapter?.itemCount ?: 0) >= 2 }
        screenshot(home, "2-home")
        assertTrue("the drawer lists the user's spaces, got ${drawer.adapter?.itemCount}", listed)

        // The space page's menu button opens the drawer, whose other space then covers the page shown.
        val wrap = { home.findTabFragmentAt(0)!!.childFragmentManager.primaryNavigationFragment!!.childFragmentManager }
        // Kept as lambdas and re-read on every poll because fragments get replaced. The last
        // fragment whose view exists is the page on top.
        val shown = { wrap().fragments.filterIsInstance<CoterieFragment>().lastOrNull()?.takeIf { it.view != null } }
        assertTrue("a space page is shown", settleUntil { shown() != null })
        // The first page's name is what later shows that a switch happened.
        val first = shown()!!.coterieName
        shown()!!.requireView().findViewById<View>(R.id.action_back).performClick()
        val slide = home.findViewById<View>(R.id.drawer_slide)
        val layout = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides in as frames are drawn
        val frame = Canvas(Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888))
        assertTrue("the drawer opens", settleUntil { home.window.decorView.draw(frame); layout.isDrawerOpen(slide) })
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { (it.getTag(R.id.tag_coterie) as Coterie).name != first }.performClick()
        assertTrue("the other space's page is shown", settleUntil { shown()?.coterieName.let { it != null && it != first } })
        settle(500)
        screenshot(home, "3-other-space")
        val page = shown()!!.requireView()
        // The header must name the space the fragment reports, so it is the new one rather than
        // the old.
        assertEquals(shown()!!.coterieName, page.findViewById<TextView>(R.id.spaceName).text.toString())
        // A null background yields null here and fails, as would a translucent one.
        assertEquals("the page covers the one shown before", PixelFormat.OPAQUE, page.background?.opacity)
    }

    /** Storage refused at the start: Splash asks the user to open the settings, in a dialog with its own title and no placeholder message. */
    @Test
    fun refusedStorageAsksToOpenTheSettings() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle(300)
        val asked = shadowOf(splash).lastRequestedPermission
        // Every requested permission is answered as denied, in an array sized to the request.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle(100)
        // The dialog is found under its class's simple name as its tag; the cast fails if another
        // fragment holds that tag.
        val dialog = (splash.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as DialogFragment).requireView()
        assertEquals(splash.getString(R.string.miss_permission), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.message).visibility)
    }
}
