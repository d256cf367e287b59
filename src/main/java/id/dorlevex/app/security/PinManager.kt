/*
 * Keeps a salted digest of a six-digit PIN, plus a failure count and cooldown deadline, in one
 * private preferences file. setPin writes a fresh salt and digest and resets both counters. verify
 * refuses entry while a cooldown runs, then compares digests. changePin goes through verify, so
 * wrong current PINs count toward cooldown too.
 */
package id.dorlevex.app.security

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.min

class PinManager(context: Context, private val crypto: CryptoManager) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lock_metadata", Context.MODE_PRIVATE)

    val enabled: Boolean get() = prefs.contains("digest")

    var delaySeconds: Int
        get() = prefs.getInt("delay_seconds", 0)
        set(value) {
            // Any value other than 60 is stored as 0, so only those two delays are ever kept.
            prefs.edit().putInt("delay_seconds", if (value == 60) 60 else 0).apply()
        }

    fun setPin(pin: String): Boolean {
        // Anything but exactly six digits is rejected before any state changes.
        if (!pin.matches(Regex("\\d{6}"))) return false
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val digest = crypto.pinDigest(pin.toCharArray(), salt)
        prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("digest", digest)
            .putInt("failures", 0).putLong("cooldown_until", 0L).apply()
        return true
    }

    fun verify(pin: String): PinResult {
        val now = SystemClock.elapsedRealtime()
        // Uptime starts again at a reboot, so a deadline saved before one is capped at the
        // cooldown that the stored failure count gives.
        val cooldownUntil = min(prefs.getLong("cooldown_until", 0L), now + cooldownSeconds(prefs.getInt("failures", 0)) * 1000L)
        // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2.
        if (cooldownUntil > now) return PinResult.Cooldown((cooldownUntil - now + 999L) / 1000L)
        val saltValue = prefs.getString("salt", null) ?: return PinResult.NotConfigured
        val salt = Base64.decode(saltValue, Base64.NO_WRAP) ?: return PinResult.NotConfigured
        val expected = prefs.getString("digest", "")!!.toByteArray()
        val actual = crypto.pinDigest(pin.toCharArray(), salt).toByteArray()
        // Compares the stored and recomputed digests in time that does not depend on where they
        // differ.
        if (MessageDigest.isEqual(expected, actual)) {
            prefs.edit().putInt("failures", 0).putLong("cooldown_until", 0L).apply()
            return PinResult.Success
        }
        val failures = prefs.getInt("failures", 0) + 1
        val delay = cooldownSeconds(failures)
        prefs.edit().putInt("failures", failures).putLong("cooldown_until", if (delay > 0) now + delay * 1000L else 0L).apply()
        // Below five failures the caller gets the attempts left, e.g. the third failure returns
        // Failed(2). The fifth stores a 30 s deadline and returns Cooldown(30).
        return if (delay > 0) PinResult.Cooldown(delay) else PinResult.Failed(5 - failures)
    }

    // From the fifth failure on, the cooldown starts at 30 s and doubles every two failures, up to 16x.
    private fun cooldownSeconds(failures: Int) = if (failures < 5) 0L else 30L shl min(4, (failures - 5) / 2)

    fun clear() = prefs.edit().clear().apply()

    fun changePin(currentPin: String, newPin: String): PinChangeResult {
        val current = verify(currentPin)
        // Any other outcome, including Cooldown, leaves the stored PIN untouched.
        if (current != PinResult.Success) return PinChangeResult.Rejected(current)
        return if (setPin(newPin)) PinChangeResult.Success else PinChangeResult.InvalidFormat
    }
}
