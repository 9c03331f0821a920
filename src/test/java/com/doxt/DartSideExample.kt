/*
 * Sends every channel method once through MainActivity's engine, the way the Dart side would, and
 * prints each answer instead of asserting on it. The activity is fully set up first, so its
 * configureFlutterEngine has put both handlers on the messenger before any call. Each call is a
 * channel name paired with a MethodCall whose arguments are a map or null.
 */
package com.doxt

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Dart side's part: starts MainActivity, sends each method once on its channel and prints the answer. */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun sendEachMethodOnce() {
        // setup() runs onCreate, which builds the engine and registers both channels.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 2048 zero bytes in the cache folder, above the 1024-byte floor that MainActivityTest
        // shows installApk needs.
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(ByteArray(2048)) }
        val calls =
            listOf(
                "com.doxt/app" to MethodCall("channel", null),
                "com.doxt/app" to MethodCall("installerPackage", null),
                "com.doxt/app" to MethodCall("installApk", mapOf("path" to apk.path)),
                "com.doxt/device" to MethodCall("deviceStats", null),
                "com.doxt/device" to MethodCall("openApp", mapOf("name" to "doxt")),
                "com.doxt/device" to MethodCall("saveMedia", mapOf("kind" to "image", "filename" to "hello.png", "bytes" to byteArrayOf(1, 2, 3))),
                "com.doxt/device" to MethodCall("clipboardWrite", mapOf("text" to "hello")),
            )
        // Calls go out in list order, and each answer prints as it arrives.
        for ((channel, call) in calls) {
            activity.flutterEngine.dartExecutor.send(channel, call, object : MethodChannel.Result {
                // A handler that answers by success prints its value, which may be an error: text
                // or a map.
                override fun success(result: Any?) = println("$channel ${call.method} -> $result")
                override fun notImplemented() = println("$channel ${call.method} -> notImplemented")
            })
        }
    }
}
