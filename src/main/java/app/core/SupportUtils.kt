/*
 * Static helpers live in the companion of an abstract class whose two abstract members are left to
 * subclasses. They cover running a batch of suspend actions while aggregating their exceptions,
 * logging with tags shortened on older Android, reflection checks and primitive boxing, writing
 * Parcel fields with length headers, and placeholder formatting that tolerates mismatched argument
 * counts. The Parcel writers share one protocol: beginHeader writes the header plus a zero length
 * slot and returns where the payload starts, and finishHeader must then get that offset to patch
 * in the payload size. Null values make those writers emit nothing, not even a header.
 */
package app.core

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import org.chromium.support_lib_boundary.util.a_2
import reflection.ReflectionMethods
import sdk.SdkInfo
import update.UpdateRunner
import java.lang.reflect.Method
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

abstract class SupportUtils {
    companion object {
        @Volatile
        var isActive = true

        var timeoutMillis = 30_000L

        var maxRetries = 3

        var debugLogging = false

        // Collects actions through the runner, then runs each one; the first failure is rethrown
        // with any later failures attached as suppressed exceptions.
        suspend fun runAllSuspending(actions: List<suspend () -> Unit>, runner: UpdateRunner) {
            val closeables = ArrayList<suspend () -> Unit>()
            // Actions are only collected inside the block given to the runner, so if runUpdate
            // never invokes it, nothing runs and nothing is thrown.
            runner.runUpdate { closeables.addAll(actions) }
            var firstException: Throwable? = null
            for (closeable in closeables) {
                try {
                    closeable()
                } catch (e: Throwable) {
                    if (firstException == null) firstException = e
                    else addSuppressedException(firstException, e)
                }
            }
            // Every action runs even after a failure; only then is the first failure rethrown.
            if (firstException != null) throw firstException
        }

        fun addSuppressedException(primary: Throwable, secondary: Throwable) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // the same exception appearing twice is skipped.
            if (primary === secondary) return
            val sdkVersion = SdkInfo.sdkInt
            // When SdkInfo reports a version below 19 the call goes through
            // ReflectionMethods.addSuppressed, and nothing is attached if that is null.
            if (sdkVersion != null && sdkVersion < 19) {
                ReflectionMethods.addSuppressed?.invoke(primary, secondary)
            } else {
                primary.addSuppressed(secondary)
            }
        }

        fun describeValue(label: String, value: Any): String = "$label value: $value"

        fun logDebug(tag: String, format: String, arg: Any?) {
            val safeTag = tagFor(tag)
            // Formatting only happens when DEBUG is loggable for the tag, which Android leaves off
            // unless enabled for it.
            if (Log.isLoggable(safeTag, Log.DEBUG)) {
                Log.d(safeTag, String.format(format, arg))
            }
        }

        fun logError(tag: String, message: String, throwable: Exception) {
            val safeTag = tagFor(tag)
            if (Log.isLoggable(safeTag, Log.ERROR)) {
                Log.e(safeTag, message, throwable)
            }
        }

        fun tagFor(tag: String): String {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val prefixed = "TRuntime.$tag"
                // Before API 26 Log rejects tags longer than 23 characters, e.g.
                // "ConnectionManager" gives the 26-character "TRuntime.ConnectionManager", cut to
                // "TRuntime.ConnectionMana".
                if (prefixed.length > 23) prefixed.substring(0, 23) else prefixed
            } else {
                "TRuntime.$tag"
            }
        }

        fun returnsType(method: Method, type: KClass<*>): Boolean {
            // Exact class equality, so subtypes do not match and Int::class means primitive int,
            // not Integer.
            return method.returnType == type.java
        }

        /**
         * Signed bytes -128..-65 are the UTF-8 continuation bytes 0x80..0xBF; every other value is
         * ASCII or starts a sequence.
         */
        fun isUtf8LeadByte(b: Byte): Boolean = b > -65

        fun toBoxedClass(kClass: KClass<*>): Class<*> {
            val javaClass = kClass.java
            if (javaClass.isPrimitive) {
                // For example Int::class.java is primitive int and maps to java.lang.Integer;
                // non-primitive classes are returned unchanged.
                return when (javaClass.name) {
                    "boolean" -> Boolean::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "void" -> Void::class.java
                    else -> javaClass
                }
            }
            return javaClass
        }

        fun asLong(o: Any?): Long? {
            // Only Int is widened and Long passed through; Short, Byte, other types and null all
            // give null.
            if (o is Int) {
                return o.toLong()
            }
            if (o is Long) {
                return o
            }
            return null
        }

        inline fun checkReflection(name: String?, check: () -> Boolean): Boolean {
            return try {
                // A false result is logged under the given name, which is skipped when the name is
                // null; exceptions other than the two caught below propagate to the caller.
                check().also { ok -> if (!ok && name != null) Log.e("ReflectionGuard", name) }
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${name ?: ""}"); false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${name ?: ""}"); false
            }
        }

        /**
         * Copies the sql and arguments of the object returned by t() into a new mutable map under
         * the keys "sql" and "arguments".
         */
        fun a_2.toSqlArgumentMap(): HashMap<String, Any?> {
            val query = t()
            val map = HashMap<String, Any?>()
            map["sql"] = query.sql
            map["arguments"] = query.arguments
            return map
        }

        fun writeSizeHeader(parcel: Parcel, targetId: Int, listHeaderSize: Int) {
            // Packs targetId into the low 16 bits and the size into the high 16, e.g. id 3 and
            // size 8 give 3 or (8 shl 16) = 524291.
            parcel.writeInt(targetId or (listHeaderSize shl 16))
        }

        fun beginHeader(parcel: Parcel, targetId: Int): Int {
            // The high 16 bits are all set here, and the following zero int is the length slot
            // that finishHeader overwrites.
            parcel.writeInt(targetId or -65536)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        fun finishHeader(parcel: Parcel, startOffset: Int) {
            val endOffset = parcel.dataPosition()
            // The length slot is the int just before startOffset, e.g. start 100 and end 132 write
            // 32 at position 96, then return to 132.
            parcel.setDataPosition(startOffset - 4)
            parcel.writeInt(endOffset - startOffset)
            parcel.setDataPosition(endOffset)
        }

        fun writeBundle(parcel: Parcel, targetId: Int, bundle: Bundle?) {
            if (bundle == null) return
            val startOffset = beginHeader(parcel, targetId)
            parcel.writeBundle(bundle)
            finishHeader(parcel, startOffset)
        }

        fun writeParcelable(parcel: Parcel, targetId: Int, parcelable: Parcelable?, flags: Int) {
            if (parcelable == null) return
            val startOffset = beginHeader(parcel, targetId)
            parcelable.writeToParcel(parcel, flags)
            finishHeader(parcel, startOffset)
        }

        fun writeString(parcel: Parcel, targetId: Int, value: String?) {
            if (value == null) return
            val startOffset = beginHeader(parcel, targetId)
            parcel.writeString(value)
            finishHeader(parcel, startOffset)
        }

        fun writeParcelableArray(parcel: Parcel, targetId: Int, array: Array<Parcelable?>?, flags: Int) {
            if (array == null) return
            val startOffset = beginHeader(parcel, targetId)
            val count = array.size
            parcel.writeInt(count)
            for (i in 0 until count) {
                val element = array[i]
                // Each element is prefixed by an int: 0 for null, or a placeholder 1 that is
                // overwritten with the element's byte length once it has been written.
                if (element == null) parcel.writeInt(0)
                else {
                    val lengthOffset = parcel.dataPosition()
                    parcel.writeInt(1)
                    val contentOffset = parcel.dataPosition()
                    element.writeToParcel(parcel, flags)
                    val currentOffset = parcel.dataPosition()
                    parcel.setDataPosition(lengthOffset)
                    parcel.writeInt(currentOffset - contentOffset)
                    parcel.setDataPosition(currentOffset)
                }
            }
            finishHeader(parcel, startOffset)
        }

        fun formatMessage(template: String, vararg args: Any?): String {
            var placeholders = 0
            var pos = 0
            val builder = StringBuilder(template.length + args.size * 16)
            var templateStart = 0

            // The argument count is checked before searching, so once arguments run out, any
            // remaining "%s" stays in the output verbatim.
            while (placeholders < args.size && run {
                    pos = template.indexOf("%s", templateStart)
                    pos != -1
                }) {
                builder.append(template, templateStart, pos)
                builder.append(safeToString(args[placeholders]))
                templateStart = pos + 2
                placeholders++
            }
            builder.append(template, templateStart, template.length)
            // Surplus arguments are appended in brackets, e.g. ("x=%s", 1, 2, 3) gives "x=1 [2,
            // 3]".
            if (placeholders < args.size) {
                var delim = " ["
                while (placeholders < args.size) {
                    builder.append(delim)
                    builder.append(safeToString(args[placeholders]))
                    placeholders++
                    delim = ", "
                }
                builder.append(']')
            }
            return builder.toString()
        }

        fun safeToString(o: Any?): String {
            return if (o == null) "null"
            else try {
                // If toString throws, a warning is logged and "<ClassName@hexIdentityHash threw
                // ExceptionClass>" is returned, so formatting itself never fails on a bad
                // argument.
                o.toString()
            } catch (e: Exception) {
                val objectToString =
                    o.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(o))
                Logger.getLogger("com.google.common.base.Strings")
                    .logp(
                        Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                        "Exception during lenientFormat for $objectToString", e
                    )
                "<$objectToString threw ${e.javaClass.name}>"
            }
        }
    }

    abstract fun snapshot(): Any
    abstract fun withListener(prefix: String, listener: (Any?) -> Any?): SupportUtils
}
