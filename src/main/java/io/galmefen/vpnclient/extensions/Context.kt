/*
 * Reads this app's own package info and finds the running-process entry whose pid matches the
 * current process, returning null rather than throwing when either lookup fails.
 */
package io.galmefen.vpnclient.extensions

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Process

import androidx.annotation.Keep

@Keep
fun Context.getPackageInfo(flags: Int): PackageInfo? = try {
    packageManager.getPackageInfo(packageName, flags)
} catch (e: Throwable) {
    // Any throwable from the lookup yields null.
    null
}

@Keep
fun Context.getPackageInfo(): PackageInfo? = getPackageInfo(0)

fun Context.getCurrentProcessInfo(): ActivityManager.RunningAppProcessInfo? {
    return (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
        ?.runningAppProcesses
        ?.firstOrNull { it.pid == Process.myPid() }
}
