/*
 * Answers Flutter MethodChannel calls with native Android work: reading the app's channel metadata
 * and install source, starting APK installation, collecting device stats, launching another app by
 * its label, saving bytes through MediaStore and writing the clipboard. onMethodCall routes by the
 * flavor fixed at construction to one of two method tables, so a name handled only by the other
 * table gets notImplemented. No branch calls result.error; caught failures come back as status
 * strings or fallback values. Every intent is started from the held activity.
 */
package app.channel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider

import com.doxt.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Flutter ↔ 原生平台通道的方法处理（MethodChannel 回调）。
 *
 * flavor 为 0：channel / installerPackage / installApk；
 * 其他 flavor：deviceStats / openApp / saveMedia / clipboardWrite。
 */
class PlatformCallHandler(
    val activity: MainActivity,
    val flavor: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Only flavor 0 selects the app table; any other value, negative ones included, selects
        // the device table.
        when (flavor) {
            0 -> handleAppMethods(call, result)
            else -> handleDeviceMethods(call, result)
        }
    }

    private fun handleAppMethods(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val ctx = activity
        when (call.method) {
            "channel" -> {
                val channel =
                    try {
                        val ai =
                            ctx.packageManager.getApplicationInfo(
                                ctx.packageName,
                                PackageManager.GET_META_DATA,
                            )
                        // metaData is null when the manifest declares no meta-data, so a missing
                        // bundle, a missing key and any thrown exception all yield "direct".
                        ai.metaData?.getString("doxt.channel") ?: "direct"
                    } catch (_: Exception) {
                        "direct"
                    }
                result.success(channel)
            }

            "installerPackage" -> {
                val pkg =
                    try {
                        // API 30 and later use getInstallSourceInfo and older versions the
                        // deprecated call; a null installer name or an exception such as an
                        // unknown package both become "unknown".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName ?: "unknown"
                        } else {
                            @Suppress("DEPRECATION")
                            ctx.packageManager.getInstallerPackageName(ctx.packageName) ?: "unknown"
                        }
                    } catch (_: Exception) {
                        "unknown"
                    }
                result.success(pkg)
            }

            "installApk" -> {
                // A missing argument becomes an empty path, and File("") does not exist, so it
                // reports file_missing.
                val path = call.argument<String>("path").orEmpty()
                val status =
                    try {
                        val f = File(path)
                        // Files shorter than 1024 bytes count as missing too, e.g. a 512-byte file
                        // returns "file_missing" without starting anything.
                        if (!f.exists() || f.length() < 1024) {
                            "file_missing"
                        } else {
                            // On API 26+ without unknown-sources permission, this opens that
                            // settings page for this package and returns need_permission without
                            // installing, so the caller has to request installApk again
                            // afterwards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !ctx.packageManager.canRequestPackageInstalls()
                            ) {
                                ctx.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${ctx.packageName}"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                                "need_permission"
                            } else {
                                // The authority must match a FileProvider declared for this
                                // package, and the file must lie under one of its configured
                                // paths; otherwise getUriForFile throws and the catch returns
                                // "error:<message>".
                                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileProvider", f)
                                val install =
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // "ok" only means the installer screen was launched, not that
                                // installation finished.
                                ctx.startActivity(install)
                                "ok"
                            }
                        }
                    } catch (e: Exception) {
                        "error:${e.message ?: "unknown"}"
                    }
                result.success(status)
            }

            else -> result.notImplemented()
        }
    }

    private fun handleDeviceMethods(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val ctx = activity
        when (call.method) {
            "deviceStats" -> {
                // 读本机电量、存储、内存、屏幕与联网状态；电量、充电、联网读取失败时给默认值。
                val bm =
                    ctx.getSystemService(Context.BATTERY_SERVICE)
                        as BatteryManager
                // A negative capacity, including the -1 fallback, later turns into the
                // unknown-battery text.
                val level =
                    try {
                        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    } catch (_: Exception) {
                        -1
                    }
                val charging =
                    try {
                        val ifilter = android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                        // Passing a null receiver only reads the sticky battery-changed intent
                        // without registering anything; a null intent leaves bs null, so charging
                        // is false, and a full battery counts as charging.
                        val bs = ctx.registerReceiver(null, ifilter)?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                        bs == BatteryManager.BATTERY_STATUS_CHARGING || bs == BatteryManager.BATTERY_STATUS_FULL
                    } catch (_: Exception) {
                        false
                    }
                val stat = android.os.StatFs(Environment.getDataDirectory().absolutePath)
                // Bytes are divided by 2^30, e.g. 32212254720 available bytes give 30.0.
                val freeGb = stat.availableBytes / 1073741824.0
                val totalGb = stat.totalBytes / 1073741824.0
                val am =
                    ctx.getSystemService(Context.ACTIVITY_SERVICE)
                        as android.app.ActivityManager
                val memInfo = android.app.ActivityManager.MemoryInfo()
                // getMemoryInfo fills memInfo in place; availMem and totalMem are bytes converted
                // like storage.
                am.getMemoryInfo(memInfo)
                val ramAvailGb = memInfo.availMem / 1073741824.0
                val ramTotalGb = memInfo.totalMem / 1073741824.0

                // ── 平板粗判 + 屏幕尺寸 ──
                val dm = ctx.resources.displayMetrics
                val widthPx = dm.widthPixels
                val heightPx = dm.heightPixels
                // Clamping to zero lets the density guard below return 0.0 instead of dividing by
                // zero or going negative.
                val density = dm.densityDpi.coerceAtLeast(0)
                // Diagonal pixels over dpi: 1080x2400 at 420 dpi gives sqrt(6926400) ≈ 2631.8,
                // divided by 420 ≈ 6.27 inches.
                val screenInch =
                    if (density > 0) Math.sqrt((widthPx * widthPx + heightPx * heightPx).toDouble()) / density else 0.0
                // The masked size bucket is compared numerically, so LARGE and XLARGE screens both
                // count as tablets.
                val isTablet =
                    (
                        ctx.resources.configuration.screenLayout and
                            android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
                    ) >=
                        android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE

                // ── 联网状态 ──
                val network =
                    try {
                        // The safe calls make a missing ConnectivityManager produce null
                        // capabilities, which reports offline.
                        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
                        val nw = cm?.activeNetwork
                        val caps = cm?.getNetworkCapabilities(nw)
                        // The first matching transport wins, so a network reporting both Wi-Fi and
                        // cellular reads as wifi.
                        when {
                            caps == null -> "offline"
                            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                            else -> "other"
                        }
                    } catch (_: Exception) {
                        "unknown"
                    }

                // The percent string is for display; the raw level is not sent separately.
                val battStr = if (level >= 0) "$level%" else "未知"
                // The map carries formatted display strings and the raw numbers side by side;
                // String.format uses the default locale, so the decimal separator may be a comma.
                return result.success(
                    mapOf(
                        "battery" to battStr,
                        "charging" to charging,
                        "storage" to
                            "可用 ${String.format("%.1f", freeGb)}GB / 共 ${String.format(
                                "%.1f",
                                totalGb,
                            )}GB",
                        "memory" to
                            "可用 ${String.format("%.1f", ramAvailGb)}GB / 共 ${String.format(
                                "%.1f",
                                ramTotalGb,
                            )}GB",
                        "model" to Build.MODEL,
                        "brand" to Build.BRAND,
                        "manufacturer" to Build.MANUFACTURER,
                        "osVersion" to Build.VERSION.RELEASE,
                        "sdkInt" to Build.VERSION.SDK_INT,
                        "isTablet" to isTablet,
                        "ramTotalGb" to ramTotalGb,
                        "ramAvailGb" to ramAvailGb,
                        "storageTotalGb" to totalGb,
                        "storageFreeGb" to freeGb,
                        "screenWidth" to widthPx,
                        "screenHeight" to heightPx,
                        "densityDpi" to density,
                        "screenInch" to screenInch,
                        "network" to network,
                    ),
                )
            }

            "openApp" -> {
                val name = call.argument<String>("name").orEmpty()
                val pm = ctx.packageManager
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                val apps =
                    pm.queryIntentActivities(launcher, 0)
                        .map { it.loadLabel(pm).toString() to it }
                // The name is trimmed and lowercased and matched as a substring of each lowercased
                // label; a blank name matches every label, so the first launcher entry is opened.
                val query = name.trim().lowercase()
                val hits = apps.filter { (label, _) -> label.lowercase().contains(query) }
                val out =
                    if (hits.isEmpty()) {
                        mapOf("ok" to false, "message" to "没有找到名字含「$name」的已安装应用")
                    } else {
                        // Hits keep queryIntentActivities order with no ranking, so the first
                        // matching label is launched.
                        val (label, info) = hits.first()
                        ctx.startActivity(
                            Intent().setClassName(info.activityInfo.packageName, info.activityInfo.name)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        // candidates lists at most five matching labels, the launched one first.
                        mapOf("ok" to true, "label" to label, "candidates" to hits.take(5).map { (l, _) -> l })
                    }
                result.success(out)
            }

            "saveMedia" -> {
                // Only "image" selects the Pictures collection; any other or missing kind goes to
                // Downloads.
                val kind = call.argument<String>("kind") ?: "file" // image / file
                val filename = call.argument<String>("filename")
                val bytes = call.argument<ByteArray>("bytes")
                // Null or empty bytes return an error before anything is written.
                if (bytes == null || bytes.isEmpty()) {
                    result.success("error:内容为空")
                    return
                }
                // 只取最后一个 '/' 或 '\' 之后的部分作文件名
                val safeName =
                    (filename ?: "").substringAfterLast('/').substringAfterLast('\\')
                        .ifBlank { "wanwen_${System.currentTimeMillis()}" }
                        .let { if (it.length > 120) "wanwen_${System.currentTimeMillis()}" else it }
                // safeName keeps only the last path segment, e.g. "a/b\c.png" becomes "c.png";
                // blank names or names over 120 characters are replaced by a timestamp name.
                val status =
                    try {
                        // Below API 29 nothing is written and an unsupported status is returned.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val resolver = ctx.contentResolver
                            val values =
                                android.content.ContentValues().apply {
                                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                                    // IS_PENDING 1 keeps the new row hidden from other apps until
                                    // the bytes are written and the flag is cleared below.
                                    put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                            val (collection, relPath) =
                                if (kind == "image") {
                                    // Image entries are always tagged image/png; the Downloads
                                    // branch sets no MIME type here.
                                    values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_PICTURES}/万问"
                                } else {
                                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_DOWNLOADS}/万问"
                                }
                            // Both branches place the file in a subfolder of the chosen standard
                            // directory.
                            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                            // insert returns null when the provider rejects the row, which is
                            // reported as an error string.
                            val uri = resolver.insert(collection, values)
                            if (uri == null) {
                                "error:insert 失败"
                            } else {
                                val stream = resolver.openOutputStream(uri)
                                if (stream == null) {
                                    "error:输出流打开失败"
                                } else {
                                    // use closes the stream even if write throws; that exception
                                    // becomes the error status.
                                    stream.use { it.write(bytes) }
                                    // Clearing first makes the update change only IS_PENDING,
                                    // publishing the finished file.
                                    values.clear()
                                    values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                                    resolver.update(uri, values, null, null)
                                    "ok"
                                }
                            }
                        } else {
                            "unsupported:需要 Android 10 及以上"
                        }
                    } catch (e: Exception) {
                        "error:${e.message ?: "unknown"}"
                    }
                result.success(status)
            }

            "clipboardWrite" -> {
                // 写系统剪贴板
                val text = call.argument<String>("text") ?: ""
                // A missing text argument writes an empty plain-text clip, and the call always
                // reports "ok" once setPrimaryClip returns.
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("wanwen", text))
                result.success("ok")
            }

            else -> result.notImplemented()
        }
    }
}
