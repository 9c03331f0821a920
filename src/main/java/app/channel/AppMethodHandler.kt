/*
 * Serves Flutter method-channel calls for the hosting activity, and the mode fixed at construction
 * picks which of two method sets answers. Mode 0 handles distribution queries: the channel name
 * from manifest meta-data, the installing package, and handing a downloaded APK to the system
 * installer. Any other mode answers a single device snapshot of battery, storage, memory, screen
 * and network. Most lookups are wrapped in try/catch and reply through result.success with a
 * fallback or status string, so the Dart side receives a value instead of an error; unknown method
 * names get notImplemented.
 */
package app.channel

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import com.doxt.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class AppMethodHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Mode is checked on every call, so one instance only exposes one set; calling a method of
        // the other set gets notImplemented.
        when (mode) {
            0 -> {
                val ctx = activity
                when (call.method) {
                    "channel" -> {
                        // A missing meta-data bundle, a missing doxt.channel key or a failed
                        // lookup all yield "direct".
                        val ch = try {
                            val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                            ai.metaData?.getString("doxt.channel") ?: "direct"
                        } catch (_: Exception) { "direct" }
                        result.success(ch)
                    }
                    "installerPackage" -> {
                        val installer = try {
                            // From API 30 the install-source API is used and the deprecated call
                            // covers older releases; a null installer name or any exception
                            // becomes "unknown".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val src = ctx.packageManager.getInstallSourceInfo(ctx.packageName)
                                src.installingPackageName ?: "unknown"
                            } else {
                                @Suppress("DEPRECATION")
                                ctx.packageManager.getInstallerPackageName(ctx.packageName) ?: "unknown"
                            }
                        } catch (_: Exception) { "unknown" }
                        result.success(installer)
                    }
                    "installApk" -> {
                        // A missing argument becomes an empty path, which fails the exists check
                        // and reports "file_missing".
                        val path = call.argument<String>("path") ?: ""
                        val status = try {
                            val file = File(path)
                            // Files shorter than 1024 bytes get the same "file_missing" status as
                            // absent ones.
                            if (!file.exists() || file.length() < 1024) {
                                "file_missing"
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !ctx.packageManager.canRequestPackageInstalls()
                            ) {
                                // From API 26 the app needs the user's per-app grant to install
                                // packages, so this opens that settings page and returns
                                // "need_permission" without installing; Dart has to call again
                                // after the grant.
                                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${ctx.packageName}"))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                                "need_permission"
                            } else {
                                // The authority must match a FileProvider declared as
                                // "<package>.fileProvider"; otherwise getUriForFile throws
                                // IllegalArgumentException, which is reported as
                                // "error:<message>".
                                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileProvider", file)
                                // The read-grant flag lets the installer open the content URI,
                                // which it could not read from this app's files otherwise.
                                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                                    uri, "application/vnd.android.package-archive"
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                ctx.startActivity(intent)
                                "ok"
                            }
                        } catch (e: Exception) { "error:${e.message ?: "unknown"}" }
                        // "ok" only means the install screen was started, not that installation
                        // succeeded.
                        result.success(status)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                val ctx = activity
                when (call.method) {
                    "deviceStats" -> {
                        // 电池
                        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                        val batteryLevel = try {
                            // A capacity of -1 from the exception path is later shown as the
                            // unknown label instead of a percentage.
                            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        } catch (_: Exception) { -1 }
                        val isCharging = try {
                            // With a null receiver, registerReceiver just returns the sticky
                            // battery intent; a FULL status also counts as charging.
                            val s = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                            s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL
                        } catch (_: Exception) { false }

                        // 存储
                        val stat = StatFs(Environment.getDataDirectory().absolutePath)
                        // Dividing by 2^30 gives GiB, e.g. 64,424,509,440 available bytes becomes
                        // 60.0.
                        val storageFree = stat.availableBytes / 1073741824.0
                        val storageTotal = stat.totalBytes / 1073741824.0

                        // 内存
                        val mi = ActivityManager.MemoryInfo()
                        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        am.getMemoryInfo(mi)
                        val ramAvail = mi.availMem / 1073741824.0
                        val ramTotal = mi.totalMem / 1073741824.0

                        // 屏幕
                        val dm = ctx.resources.displayMetrics
                        val screenWidth = dm.widthPixels
                        val screenHeight = dm.heightPixels
                        // A zero or negative density is stored as 0 so the diagonal below falls
                        // back to 0.0 rather than dividing by zero.
                        val densityDpi = dm.densityDpi.takeIf { it > 0 } ?: 0
                        val screenInch = if (densityDpi > 0)
                            // Pixel diagonal over the bucketed density, e.g. 1080x2400 at 440 dpi:
                            // sqrt(6,926,400) ≈ 2631.8, divided by 440 ≈ 5.98 inches.
                            Math.sqrt((screenWidth * screenWidth + screenHeight * screenHeight).toDouble()) / densityDpi
                        else 0.0
                        // Screen-size classes are ordered, so ">= LARGE" counts both large and
                        // xlarge layouts as tablets.
                        val isTablet = (ctx.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >=
                                android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE

                        // 网络
                        val network = try {
                            val cm = ctx.getSystemService(ConnectivityManager::class.java)
                            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                            // Checks run in order, so a network with both Wi-Fi and cellular
                            // transports reports "wifi".
                            when {
                                caps == null -> "offline"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                                else -> "other"
                            }
                        } catch (_: Exception) { "unknown" }

                        // Storage and memory go out both as one-decimal display strings and as raw
                        // Double values; String.format uses the default locale, so the display
                        // strings may use a comma separator.
                        val data = mapOf(
                            "battery" to (if (batteryLevel >= 0) "$batteryLevel%" else "未知"),
                            "charging" to isCharging,
                            "storage" to "可用 ${String.format("%.1f", storageFree)}GB / 共 ${String.format("%.1f", storageTotal)}GB",
                            "memory" to "可用 ${String.format("%.1f", ramAvail)}GB / 共 ${String.format("%.1f", ramTotal)}GB",
                            "model" to Build.MODEL,
                            "brand" to Build.BRAND,
                            "manufacturer" to Build.MANUFACTURER,
                            "osVersion" to Build.VERSION.RELEASE,
                            "sdkInt" to Build.VERSION.SDK_INT,
                            "isTablet" to isTablet,
                            "ramTotalGb" to ramTotal,
                            "ramAvailGb" to ramAvail,
                            "storageTotalGb" to storageTotal,
                            "storageFreeGb" to storageFree,
                            "screenWidth" to screenWidth,
                            "screenHeight" to screenHeight,
                            "densityDpi" to densityDpi,
                            "screenInch" to screenInch,
                            "network" to network,
                        )
                        result.success(data)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
