/*
 * Keeps app-wide mutable settings, two blocking HTTP GET helpers and two prompt dialogs. Each
 * request function opens its current URL, reads the whole body as UTF-8 and parses it with Gson
 * into the nested data classes below. It returns a pair of the parsed data (or null) and a status
 * word. The dialog helpers show a layout-based dialog and open either siteUrl or appUrl through an
 * ACTION_VIEW intent. URL fields are read when each call or click runs, so any reassignment must
 * come first.
 */
package org.garranix.garranix

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

object StaticObject {

    // The second value is the request status: "ok", "internet" or "server".
    fun requestApi2Data(): Pair<Api2DeviceResponse?, String> {
        // Any failure ends in the catch: a malformed URL, a failed connection, an HTTP error
        // status or invalid JSON. Gson returns null for an empty body, which still yields
        // Pair(null, "ok").
        return try {
            val connection = URL(deviceUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            // For a 4xx or 5xx status, HttpURLConnection.getInputStream throws, so error bodies
            // are never parsed.
            val reader = BufferedReader(InputStreamReader(connection.getInputStream(), "UTF-8"), DEFAULT_BUFFER_SIZE)
            val response = reader.use { it.readText() }
            val responseData = Gson().fromJson(response, Api2DeviceResponse::class.java)
            Pair(responseData, "ok")
        } catch (e: Exception) {
            // Every failure waits half a second before its status is returned, which also blocks
            // the calling thread.
            Thread.sleep(500)
            // A DNS lookup failure maps to "internet"; every other exception maps to "server".
            if (e is UnknownHostException) {
                return Pair(null, "internet")
            }
            return Pair(null, "server")
        }
    }
    /**
     * Same flow and status words as requestApi2Data, but it reads allDevUrl and parses into
     * AllDevResponse.
     */
    fun requestAllDevData(): Pair<AllDevResponse?, String> {
        return try {
            val connection = URL(allDevUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            val reader = BufferedReader(InputStreamReader(connection.getInputStream(), "UTF-8"), DEFAULT_BUFFER_SIZE)
            val response = reader.use { it.readText() }
            val responseData = Gson().fromJson(response, AllDevResponse::class.java)
            Pair(responseData, "ok")
        } catch (e: Exception) {
            Thread.sleep(500)
            if (e is UnknownHostException) {
                return Pair(null, "internet")
            }
            return Pair(null, "server")
        }
    }

    /**
     * These flags share names with AllDevResponse fields, but nothing in this object copies the
     * response values into them.
     */
    var enableStartScreen = false
    var enableAppodealStartScreenTop = true
    var enableAppodealStartScreenInterstital = true
    var enableAppodealInternalInterstitial = true

    var deviceUrl = "https://api2-webtrader.ifxdb.com/api/auth/device"
    var allDevUrl = "https://api.backend.example/apps/emulator_app"
    var siteUrl = "http://site.example"
    var appUrl = "http://app.example"
    var appImage = "https://api.backend.example/upload_cache/placeholder_guide.png"

    fun loadDialogSite(context: Activity) {
        val dialog = dialogSite(context)
        dialog.setCancelable(true)
        dialog.show()
        // Cancelling, by the back key or by a touch outside the dialog, only dismisses it.
        dialog.setOnCancelListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.textviewNo).setOnClickListener { dialog.dismiss() }
        // The Yes button leaves the dialog open. A URL that no installed app can handle makes
        // startActivity throw.
        dialog.findViewById<TextView>(R.id.textviewYes).setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl))) }
    }

    fun loadDialogApp(context: Activity) {
        val dialog = dialogApp(context)
        dialog.setCancelable(true)
        dialog.show()
        // Glide loads appImage asynchronously and binds the request to this Activity's lifecycle,
        // so the logo may appear after the dialog is shown.
        Glide.with(context).load(appImage).into(dialog.findViewById<ImageView>(R.id.image_logo))
        dialog.setOnCancelListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.textviewNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.textviewYes).setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))) }
    }

    /**
     * The context!! assertion throws on a null context. The window feature request has to come
     * before setContentView, which is why it runs first in init.
     */
    class dialogSite(context: Context?) : Dialog(context!!, R.style.CustomDialogTheme) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            setContentView(R.layout.dialog_visit_site)
        }
    }

    class dialogApp(context: Context?) : Dialog(context!!, R.style.CustomDialogTheme) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            setContentView(R.layout.dialog_app)
        }
    }

    /**
     * Gson fills these fields by reflection, so keys missing from the JSON leave them null, zero
     * or false despite their declared non-null types.
     */
    data class AllDevResponse(
        val title: String,
        val googleAdsPercentage: Int,
        val enableStartScreen: Boolean,
        val enableAdsStartScreenTop: Boolean,
        val enableAdsStartScreenInterstitial: Boolean,
        val enableAdsInternalInterstitial: Boolean,
        val enableAppodealStartScreenTop: Boolean,
        val enableAppodealStartScreenInterstital: Boolean,
        val enableAppodealInternalInterstitial: Boolean,
        val siteUrlCivilized: String,
        val siteUrlOther: String,
        val civilizedCountries: List<String>,
        val appUrl: String,
        val appImage: String,
    )

    /**
     * The device endpoint returns a nested shape: a Device with a Geo and an Eu block, plus the
     * integer mTTZOffset.
     */
    data class Api2DeviceResponse(
        val device: Device,
        val mTTZOffset: Int
    )

    data class Device(
        val isEUClient: Boolean,
        val geo: Geo,
        val eu: Eu
    )

    data class Geo(
        val ip: String,
        val countryCode: String
    )

    data class Eu(
        val riskWarning: Double
    )

}
