/*
 * Gives the app's signing certificates as Base64 SHA-1 digests joined by colons, or an empty
 * string when the package or the algorithm is not found.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHasher {

    fun computeSignatureHash(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            val sb = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                md.update(signature.toByteArray())
                // digest resets md, so each certificate is hashed on its own.
                val sig = md.digest()
                // DEFAULT encoding ends each hash with a line feed, which stays before the colon.
                val hash = Base64.encodeToString(sig, Base64.DEFAULT)
                sb.append(hash)
                sb.append(":")
            }
            if (sb.isNotEmpty()) {
                // With no certificates nothing is trimmed and the result is empty.
                sb.setLength(sb.length - 1) // Remove the final colon
            }
            sb.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

}
