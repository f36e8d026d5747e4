/*
 * Builds crash reports from device and app details held in shared companion fields and posts them
 * as named form fields to a crash-report endpoint. setAppData and setCoreData fill m_version,
 * m_appName and m_system, which start as "NA", so reports sent before those calls carry "NA".
 * sendError, sendException and the static uncaughtExceptionInternal each add the same five fields
 * (SYSTEM, STACK, VERSION, APP, THREAD) to a new ASHttpRequest. Every send path catches its own
 * exceptions and only logs them, so a failed report never propagates to the caller.
 */
package com.bririmex.core

import android.app.Activity
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

@Suppress("Unused")
class ASBug {

    /**
     * A null message is replaced by a placeholder so a report is still sent. This path uses
     * sendSync, while sendException uses send.
     */
    fun sendError(msg: String?) {
        val errorMsg = msg ?: "No error message provided"

        // If the thread name lookup throws, the report carries "ERR_THREAD_NAME" instead of being
        // dropped.
        val threadName = try {
            Thread.currentThread().name
        } catch (e: Exception) {
            "ERR_THREAD_NAME"
        }

        try {
            ASCore.logE("AS Error", errorMsg)

            val request = ASHttpRequest()

            request.addValue("SYSTEM", m_system)
            request.addValue("STACK", errorMsg)
            request.addValue("VERSION", m_version)
            request.addValue("APP", m_appName)
            request.addValue("THREAD", threadName)

            request.sendSync("https://api.crashreports.example/CrashReport.php")
        } catch (e: Exception) {
            val errorCause = e.message ?: "Unknown cause"
            ASCore.logE("AS Error", "Error while sending report: $errorCause")
        }
    }

    /**
     * In debug builds a toast is shown first. The throwable's stack trace is rendered to a string
     * through a PrintWriter over a StringWriter. If that fails, the report body becomes a message
     * describing the failure instead.
     */
    fun sendException(thread: Thread?, e: Throwable) {
        if (ASCore.isDebug()) {
            ASCore.core.showToast("Check Exception")
        }

        val threadName = thread?.name ?: "UnknownThread"

        val strStackTrace = try {
            StringWriter().use { sw ->
                PrintWriter(sw).use { pw ->
                    e.printStackTrace(pw)
                    sw.toString()
                }
            }
        } catch(e: Exception) {
            val errorCause = e.message
            ASCore.logE("AS Bug", "Failed to get stacktrace: " + e.message)
            "Error while getting stacktrace: " + (if (errorCause != null) errorCause else "Unknown cause")
        }

        try {
            ASCore.logE("AS Bug", strStackTrace)

            val request = ASHttpRequest()

            request.addValue("SYSTEM", m_system)
            request.addValue("STACK", strStackTrace)
            request.addValue("VERSION", m_version)
            request.addValue("APP", m_appName)
            request.addValue("THREAD", threadName)

            request.send("https://api.crashreports.example/CrashReport.php")
        } catch(ex: Exception) {
            val errorCause = ex.message
            ASCore.logE("AS Bug", "Error while sending report: " + (if (errorCause != null) errorCause else "Unknown cause"))
            // The stack is logged under its own tag when sending fails, so the trace still appears
            // in the log.
            ASCore.logE("ERROR STACK (unsent)", strStackTrace)
        }
    }

    /**
     * On API 28 (P) and later the version comes from longVersionCode, and on older releases from
     * versionCode widened to Long. For example, version code 42 is stored as "42". Any failure
     * sets both fields to "ERR".
     */
    fun setAppData(activity: Activity) {
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)

            m_version = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }).toString()

            m_appName = packageInfo.packageName
        } catch (e: Exception) {
            m_appName = "ERR"
            m_version = "ERR"
        }
    }

    fun setCoreData(core: ASCore) {
        try {
            // An unknown system code keeps the current value. Each call appends the suffixes
            // again, so repeated calls grow the string. For example, ANDROID on SDK 33 with a first
            // ABI of arm64-v8a gives "A-33-arm64-v8a".
            m_system = when(core.system()) {
                ASCore.AMAZON -> "AMZ"
                ASCore.ANDROID -> "A"
                ASCore.HUAWEI -> "HU"
                ASCore.SAMSUNG -> "SA"
                else -> m_system
            }
        } catch(ex: Exception) {
            // The suffix steps below still run after this, so a failing system() yields, for
            // example, "ERR-33-arm64-v8a".
            m_system = "ERR"
        }

        try {
            m_system += "-" + Build.VERSION.SDK_INT
        } catch(ex: Exception) {
            m_system += "-0"
        }

        try {
            // Index 0 is the device's most preferred ABI. An empty array throws here and gives the
            // "-x" suffix.
            val architecture = Build.SUPPORTED_ABIS[0]
            m_system += "-" + architecture
        } catch(ex: Exception) {
            m_system += "-x"
        }
    }

    /**
     * These fields are shared by every ASBug instance and by the static report method.
     */
    companion object {

        var m_system: String = "NA"
        var m_appName: String = "NA"
        var m_version: String = "NA"

        @Suppress("unused")
        @JvmStatic
        fun uncaughtExceptionInternal(info: String, stack: String, showToast: Boolean) {
            // For example, info "abc" and stack "s" give "Info:abc\n-----\ns".
            val fullMessage = "Info:" + info + "\n-----\n" + stack

            // "Native" is kept whenever the thread name lookup throws.
            var threadName = "Native"
            try {
                threadName = Thread.currentThread().name
            } catch (exThread: Exception) {
            }

            try {
                val request = ASHttpRequest()

                request.logResult()

                request.addValue("SYSTEM", m_system)
                request.addValue("STACK", fullMessage)
                request.addValue("VERSION", m_version)
                request.addValue("APP", m_appName)
                request.addValue("THREAD", threadName)

                request.sendSync("https://api.crashreports.example/CrashReport.php")
            } catch (e: Exception) {
                ASCore.logE("AS Bug", "error while sending native report ")
            }
        }
    }
}
