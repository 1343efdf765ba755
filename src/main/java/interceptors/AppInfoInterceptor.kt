/*
 * OkHttp interceptor that tags each request with headers describing the host app and the SDK. App
 * headers give the build type from FLAG_DEBUGGABLE, the package name, the long version code and
 * the version name. If reading the package info fails, those four headers are skipped, while the
 * fixed SDK headers are always added.
 */
package interceptors

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import io.galmefen.vpnclient.VpnClientSdk
import io.galmefen.vpnclient.extensions.getPackageInfo
import okhttp3.Interceptor
import okhttp3.Response

internal class AppInfoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        try {
            val packageInfo: PackageInfo = requireNotNull(VpnClientSdk.appContext) {
                "You must call GalmefenVPN.initialize() before using the SDK"
            }.getPackageInfo(0)!!
            // A clear FLAG_DEBUGGABLE bit counts as a release build.
            val isReleaseBuild = (packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
            requestBuilder.addHeader("x-sdk-packageBuildType", if (isReleaseBuild) "release" else "debug")
            requestBuilder.addHeader("x-sdk-packageName", packageInfo.packageName)
            requestBuilder.addHeader("x-sdk-packageVersion", PackageInfoCompat.getLongVersionCode(packageInfo).toString())
            // Removes every character from U+007F upward, so "1.2 β" becomes "1.2 "; OkHttp
            // rejects such characters in header values.
            requestBuilder.addHeader("x-sdk-packageVersionName", packageInfo.versionName!!.replace("[\u007F-\uFFFF]".toRegex(), ""))
        } catch (e: Throwable) {}
        // Added even when the app headers above failed.
        requestBuilder.addHeader("x-sdk-product", "vpn-client-sdk")
        requestBuilder.addHeader("x-sdk-version", "1.0.0-beta01")
        requestBuilder.addHeader("x-sdk-version-date", "1706748947802")
        requestBuilder.addHeader("x-sdk-versionBuildType", "release")
        return chain.proceed(requestBuilder.build())
    }
}
