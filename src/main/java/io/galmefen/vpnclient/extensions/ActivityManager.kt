package io.galmefen.vpnclient.extensions

import android.app.ActivityManager
import android.content.Context

import androidx.annotation.Keep

/**
 * A null name also counts as main, while any name other than the package name does not.
 */
@Keep
fun ActivityManager.RunningAppProcessInfo.isMain(context: Context): Boolean {
    // An empty process name is treated as the main process
    return processName.isNullOrEmpty() || processName == context.packageName
}
