/*
 * Drives MainActivity's two channels through its engine's messenger and checks each answer along
 * with its side effects: started activities, MediaStore rows and the clipboard. Each test gets a
 * fresh activity from start(), then changes Robolectric shadows of the package manager, battery,
 * connectivity or content resolver before sending. send turns the callback-style Result into a
 * return value, so every assertion reads as a plain call. Answers come in three kinds: plain
 * strings, maps from the device channel, and the NOT_IMPLEMENTED marker.
 */
package com.doxt

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Each job sent as the Dart side sends it: through MainActivity's engine and its two channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Replaced before every test, so each test sends to its own engine and handlers.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // setup() takes the activity through onCreate, so both channels exist before the first
        // send.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns whatever the handler passes to success, NOT_IMPLEMENTED when it has no such method,
     * or "no answer" if no callback has come by the time send returns. That last case means the
     * handler must answer synchronously for the result to show up.
     */
    private fun send(channel: String, method: String, args: Map<String, Any>? = null): Any? {
        var answer: Any? = "no answer"
        activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    private fun app(method: String, args: Map<String, Any>? = null) = send("com.doxt/app", method, args)

    /**
     * Casts to a map, so only deviceStats and openApp go through here; saveMedia and
     * clipboardWrite answer with strings and are sent with send.
     */
    private fun device(method: String, args: Map<String, Any>? = null) = send("com.doxt/device", method, args) as Map<*, *>

    /**
     * Overwrites update.apk in dir with size zero bytes and returns its path.
     */
    private fun apk(dir: File, size: Int) = File(dir, "update.apk").apply { writeBytes(ByteArray(size)) }.path

    @Test
    fun channelReadsManifestMetaDataElseDirect() {
        // With no meta-data on the package, the answer falls back to "direct".
        assertEquals("direct", app("channel"))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo("com.doxt").applicationInfo!!.metaData =
            Bundle().apply { putString("doxt.channel", "store") }
        assertEquals("store", app("channel"))
    }

    @Test
    fun installerPackageIsTheInstallSourceElseUnknown() {
        // With no install source recorded, the answer is "unknown".
        assertEquals("unknown", app("installerPackage"))
        shadowOf(activity.packageManager).setInstallSourceInfo("com.doxt", "com.example.store", "com.example.store")
        assertEquals("com.example.store", app("installerPackage"))
    }

    // FileProvider keeps its roots in a static cache that outlives a test's data folder, so every
    // getUriForFile call lies in this one test.
    @Test
    fun installApkStartsTheInstallerWithAFileProviderUriOnlyForSharedFiles() {
        // Granted here, so a good file reaches the installer instead of the settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("ok", app("installApk", mapOf("path" to apk(activity.cacheDir, 1024))))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The authority is the package name plus .fileProvider, and the cache folder maps to the
        // cache path segment.
        assertEquals("content://com.doxt.fileProvider/cache/update.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        // The installer can read the content URI only with this grant.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // This file lies in a private app_ folder outside the cache, so no content URI is made for
        // it, the answer starts with error:, and nothing is started.
        val outside = apk(activity.getDir("outside", Context.MODE_PRIVATE), 2048)
        assertTrue(app("installApk", mapOf("path" to outside)).toString().startsWith("error:"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun installApkRefusesSmallMissingAndUnpermittedFiles() {
        // 1023 bytes counts as missing, while 1024 passed above, so the size floor is 1024 bytes.
        assertEquals("file_missing", app("installApk", mapOf("path" to apk(activity.cacheDir, 1023))))
        assertEquals("file_missing", app("installApk", mapOf("path" to "/no/such.apk")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Robolectric does not reset this between tests.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // With installs not allowed, even a valid 2048-byte file opens the unknown-sources
        // settings screen for this package instead.
        assertEquals("need_permission", app("installApk", mapOf("path" to apk(activity.cacheDir, 2048))))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.doxt", settings.data.toString())
    }

    @Test
    fun deviceStatsReportsBatteryScreenAndNetwork() {
        // A capacity of 80 is reported as "80%".
        shadowOf(activity.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // A sticky battery broadcast with status full makes charging true.
        activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL),
        )
        val stats = device("deviceStats")
        assertEquals("80%", stats["battery"])
        assertEquals(true, stats["charging"])
        assertEquals(Build.MODEL, stats["model"])
        val dm = activity.resources.displayMetrics
        // screenInch is the pixel diagonal over densityDpi; for example, 1080×1920 at 480 dpi
        // gives about 2202.9 / 480 ≈ 4.59.
        assertEquals(Math.hypot(dm.widthPixels.toDouble(), dm.heightPixels.toDouble()) / dm.densityDpi, stats["screenInch"] as Double, 1e-9)
        assertEquals(false, stats["isTablet"])
        // With no capabilities set, Robolectric's default active network counts as cellular.
        assertEquals("cellular", stats["network"])
    }

    @Test
    fun deviceStatsUnknownBatteryAndWifiBeforeCellular() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the active network both transports, so the test can check which one wins.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val stats = device("deviceStats")
        // With no capacity set and no battery broadcast, battery is the fixed unknown text and
        // charging is false.
        assertEquals("未知", stats["battery"])
        assertEquals(false, stats["charging"])
        assertEquals("wifi", stats["network"])
    }

    @Test
    fun openAppStartsTheFirstLauncherAppWhoseLabelContainsTheName() {
        // "Doxt" matches a label that contains only lowercase "doxt", so the match ignores case.
        val answer = device("openApp", mapOf("name" to "Doxt"))
        assertEquals(true, answer["ok"])
        // The label here is the activity's class name, and it is also the only candidate.
        assertEquals("com.doxt.MainActivity", answer["label"])
        assertEquals(listOf("com.doxt.MainActivity"), answer["candidates"])
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun openAppWithNoMatchStartsNothing() {
        val answer = device("openApp", mapOf("name" to "zzz"))
        assertEquals(false, answer["ok"])
        // The failure message repeats the name that was asked for.
        assertTrue(answer["message"].toString().contains("zzz"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun saveMediaWritesAnImageThatReadsBack() {
        val bytes = byteArrayOf(1, 2, 3)
        // The folder part of the filename is dropped, and the image lands under the fixed relative
        // path with a MIME type taken from the .png extension.
        assertEquals("ok", send("com.doxt/device", "saveMedia", mapOf("kind" to "image", "filename" to "dir/shot.png", "bytes" to bytes)))
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING)
        activity.contentResolver.query(images, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // Columns 1 to 4 are read as strings, so IS_PENDING reads as "0", which means the row
            // was published after the write.
            assertEquals(listOf("shot.png", "Pictures/万问", "image/png", "0"), (1..4).map(it::getString))
            // Reads the stored bytes back by row id and compares them with what was sent.
            val stored = activity.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!
            assertEquals(bytes.toList(), stored.use { s -> s.readBytes().toList() })
        }
    }

    @Test
    fun saveMediaRefusesEmptyBytes() {
        // Zero bytes must fail before anything is inserted into the content resolver.
        val answer = send("com.doxt/device", "saveMedia", mapOf("kind" to "file", "filename" to "a.txt", "bytes" to ByteArray(0)))
        assertTrue(answer.toString().startsWith("error:"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun clipboardWritePutsTheTextOnTheClipboard() {
        assertEquals("ok", send("com.doxt/device", "clipboardWrite", mapOf("text" to "hello")))
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("hello", clip.getItemAt(0).text)
    }

    @Test
    fun eachChannelAnswersOnlyItsOwnMethods() {
        // A device method sent on the app channel gets notImplemented, and the reverse holds on
        // the next line.
        assertEquals(NOT_IMPLEMENTED, app("deviceStats"))
        assertEquals(NOT_IMPLEMENTED, send("com.doxt/device", "channel"))
    }

    private companion object {
        /**
         * A marker no real handler answer equals, so notImplemented can be told apart from string
         * results.
         */
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
