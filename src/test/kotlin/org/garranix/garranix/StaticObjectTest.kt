/*
 * Checks StaticObject's two link dialogs and its two fetches against the local HTTP server from
 * startStandIn, run under Robolectric with a bare Activity as host. Each test first points the
 * matching StaticObject URL field at that server, so results come from files under stubs/backend
 * or from the device answer built per request. Dialog tests read the newest dialog through
 * ShadowDialog and the activity's started intents. Fetch tests compare the returned (data, status)
 * pair, whose status names the outcome: "ok", "internet" or "server".
 */
package org.garranix.garranix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.startStandIn

@RunWith(RobolectricTestRunner::class)
class StaticObjectTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var activity: Activity

    @Before fun start() {
        server = startStandIn(mapOf("127.0.0.1" to "DE"))
        base = "http://127.0.0.1:${server.address.port}"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After fun stop() = server.stop(0)

    /**
     * Pressing Yes must start a view intent for url yet leave the dialog open; only No dismisses
     * it.
     */
    private fun assertYesOpens(url: String) {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.textviewYes).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.textviewNo).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test fun siteDialogOpensSiteAndCloses() {
        StaticObject.loadDialogSite(activity)
        assertYesOpens(StaticObject.siteUrl)
        StaticObject.loadDialogSite(activity)
        // A back press on a freshly shown dialog must dismiss it too.
        ShadowDialog.getLatestDialog().onBackPressed()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun appDialogOpensAppAndCloses() {
        StaticObject.loadDialogApp(activity)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.image_logo))
        assertYesOpens(StaticObject.appUrl)
    }

    @Test fun appDialogShowsTheImage() {
        StaticObject.appImage = "$base/upload_cache/placeholder_guide.png"
        StaticObject.loadDialogApp(activity)
        val logo = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.image_logo)
        val deadline = System.currentTimeMillis() + 10_000
        // The image arrives off the main thread, and idling the main looper runs the callbacks it
        // posted, so this polls every 50 ms for up to 10 s.
        while (logo.drawable == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotNull(logo.drawable)
    }

    @Test fun api2DataStatuses() {
        StaticObject.deviceUrl = "$base/api/auth/device"
        val (data, status) = StaticObject.requestApi2Data()
        assertEquals("ok", status)
        assertEquals("127.0.0.1", data!!.device.geo.ip)
        assertEquals("DE", data.device.geo.countryCode)
        assertTrue(data.device.isEUClient)
        StaticObject.deviceUrl = "http://nohost.invalid/api/auth/device"
        // The .invalid domain never resolves, so the request fails before reaching any server and
        // reports "internet".
        assertEquals(Pair(null, "internet"), StaticObject.requestApi2Data())
        StaticObject.deviceUrl = "$base/api/missing"
        // No file exists at this path, so the catch-all context answers 404, which the call
        // reports as "server".
        assertEquals(Pair(null, "server"), StaticObject.requestApi2Data())
    }

    @Test fun allDevDataStatuses() {
        StaticObject.allDevUrl = "$base/apps/emulator_app"
        val (data, status) = StaticObject.requestAllDevData()
        assertEquals("ok", status)
        assertEquals("Emulator", data!!.title)
        assertTrue(data.enableAppodealStartScreenInterstital)
        assertEquals(listOf("DE", "FR"), data.civilizedCountries)
        StaticObject.allDevUrl = "$base/apps/unknown_app"
        // A missing backend file likewise gives 404, hence "server", just as for the device URL.
        assertEquals(Pair(null, "server"), StaticObject.requestAllDevData())
    }
}
