/*
 * A singleton that serves as an ads callback, a binder-to-review-service adapter and a Unity Ads
 * initialization listener, and also holds static helpers. The reflection helpers loadClassSafely,
 * findDeclaredMethod, findPublicMethod and invokeMethod first ask CrashGuard whether this class is
 * disabled and return null if so. They also turn failures into null, sending unexpected throwables
 * to CrashGuard.handleError. A caller can chain them: load a class, look up a Method on it, then
 * pass both to invokeMethod. The argument checks throw instead of returning.
 */
package app.billing

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.IBinder
import app.ads.AdsCallbackResult
import app.ads.Callback
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import f4.CrashGuard
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Objects
import l6.BinderAdapter
import l6.IInAppReviewService
import l6.InAppReviewServiceProxy
import m3.FacebookSdk
import m3.SdkNotInitializedException

object SdkUtils : Callback, BinderAdapter, IUnityAdsInitializationListener {
    override fun accept(result: Any) {
        // The cast throws ClassCastException when the result is any other type.
        val adsResult = result as AdsCallbackResult
    }

    override fun asInterface(iBinder: IBinder?): IInAppReviewService? {
        if (iBinder == null) {
            return null
        }
        // A binder living in this process returns its own implementation here, which is used
        // directly. A remote binder returns null and is wrapped in a proxy that forwards calls
        // across processes.
        val queryLocalInterface =
            iBinder.queryLocalInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService")
        return if ((queryLocalInterface is IInAppReviewService) as Boolean) {
            queryLocalInterface as IInAppReviewService
        } else InAppReviewServiceProxy(iBinder)
    }

    override fun onInitializationComplete() {}

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {
    }

    @JvmStatic
    fun loadClassSafely(name: String): Class<*>? {
        if (CrashGuard.isDisabled(SdkUtils::class.java)) {
            return null
        }
        try {
            // A missing class quietly gives null. Any other throwable, such as an error raised
            // while initializing the class, is reported to CrashGuard.
            return Class.forName(name)
        } catch (e: ClassNotFoundException) {
            return null
        } catch (th: Throwable) {
            CrashGuard.handleError(th, SdkUtils::class.java)
            return null
        }
    }

    @JvmStatic
    fun findDeclaredMethod(
        clazz: Class<*>,
        name: String,
        vararg parameterTypes: Class<*>?
    ): Method? {
        if (CrashGuard.isDisabled(SdkUtils::class.java)) {
            return null
        }
        try {
            return try {
                // getDeclaredMethod sees methods of any visibility declared on this class itself
                // but not inherited ones. Compare findPublicMethod, where getMethod sees only
                // public methods, including inherited ones.
                clazz.getDeclaredMethod(name, *parameterTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (th: Throwable) {
            CrashGuard.handleError(th, SdkUtils::class.java)
            return null
        }
    }

    @JvmStatic
    fun findPublicMethod(
        clazz: Class<*>,
        name: String,
        vararg parameterTypes: Class<*>?
    ): Method? {
        if (CrashGuard.isDisabled(SdkUtils::class.java)) {
            return null
        }
        try {
            return try {
                clazz.getMethod(name, *parameterTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (th: Throwable) {
            CrashGuard.handleError(th, SdkUtils::class.java)
            return null
        }
    }

    @JvmStatic
    fun canHandleCustomTab(context: Context, redirectURI: String): Boolean {
        val resolveActivity: List<ResolveInfo>?
        val pm = context.packageManager
        var zf = false
        if (pm != null) {
            val target = Intent()
            target.action = "android.intent.action.VIEW"
            target.addCategory("android.intent.category.DEFAULT")
            target.addCategory("android.intent.category.BROWSABLE")
            target.data = Uri.parse(redirectURI)
            // The intent mirrors a browser opening the redirect link, so the result lists every
            // activity that would be offered for it.
            resolveActivity = pm.queryIntentActivities(target, 64)
        } else {
            resolveActivity = null
        }
        // The result is true only if at least one activity resolved and every one is this
        // package's CustomTabActivity. For example, a list of our activity plus a browser gives
        // false. A null package manager or an empty list also gives false.
        if (resolveActivity != null) {
            // Every activity resolved for the redirect must be our own CustomTabActivity
            for (resolveInfo in resolveActivity) {
                if (resolveInfo.activityInfo.name != "com.facebook.CustomTabActivity" || resolveInfo.activityInfo.packageName != context.packageName) {
                    return false
                } else zf = true
            }
        }
        return zf
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method?, obj: Any?, vararg args: Any?): Any? {
        if (CrashGuard.isDisabled(SdkUtils::class.java)) {
            return null
        }
        try {
            // A null method throws inside the try and is reported, giving null. The target is cast
            // to clazz first, so a wrong instance is reported too. A null target is passed
            // through, as static methods need. Access errors and exceptions thrown by the invoked
            // method give null silently.
            return method!!.invoke(if (obj != null) clazz.cast(obj) else obj, *args)
        } catch (ignored: java.lang.IllegalAccessException) {
        } catch (ignored: InvocationTargetException) {
        } catch (th: Throwable) {
            CrashGuard.handleError(th, SdkUtils::class.java)
        }
        return null
    }

    @JvmStatic
    fun validateNotEmpty(arg: String, paramName: String) {
        // An empty string throws IllegalArgumentException naming the parameter.
        require(arg.isNotEmpty()) { "Argument '$paramName' cannot be empty" }
    }

    @JvmStatic
    fun requireNonEmptyRequests(requests: MutableCollection<*>) {
        // Null elements are checked first and throw NullPointerException. Only then does an empty
        // collection throw IllegalArgumentException.
        for (t in requests) {
            Objects.requireNonNull(t, "Container 'requests' cannot contain null values")
        }
        require(!requests.isEmpty()) { "Container 'requests' cannot be empty" }
    }

    @JvmStatic
    fun requireNonEmptyString(value: String?, paramName: String): String {
        // After this check the compiler treats value as non-null, so the return needs no cast.
        require(!(value == null || value.isEmpty())) { "Argument '$paramName' cannot be null or empty" }
        return value
    }

    @JvmStatic
    fun checkSdkInitialized() {
        // Callers use this as a guard before any call that depends on the SDK being set up.
        if (!FacebookSdk.isInitialized()) {
            throw SdkNotInitializedException(
                "The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first."
            )
        }
    }
}
