/*
 * Registers two method channels on the Flutter engine's messenger, each answered by a
 * PlatformCallHandler made with this activity and a different number.
 */
package com.doxt

import app.channel.PlatformCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The tests expect each channel to answer only its own methods.
        MethodChannel(messenger, "com.doxt/app").setMethodCallHandler(PlatformCallHandler(this, 0))
        MethodChannel(messenger, "com.doxt/device").setMethodCallHandler(PlatformCallHandler(this, 1))
    }
}
