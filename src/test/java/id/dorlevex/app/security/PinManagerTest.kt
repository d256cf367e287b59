package id.dorlevex.app.security

import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinManagerTest {
    private val pins = PinManager(ApplicationProvider.getApplicationContext(), CryptoManager())

    @Test
    fun wrongPinsCountDownThenCoolDownAndTheRightPinResets() {
        assertFalse(pins.setPin("12345"))
        pins.setPin("123456")
        assertEquals(PinResult.Failed(4), pins.verify("000000"))
        assertEquals(PinResult.Success, pins.verify("123456"))
        // The success reset the count: four more failures are allowed, the fifth starts a cooldown.
        assertEquals(
            listOf(PinResult.Failed(4), PinResult.Failed(3), PinResult.Failed(2), PinResult.Failed(1), PinResult.Cooldown(30)),
            List(5) { pins.verify("000000") },
        )
        // During the cooldown even the right PIN is refused.
        assertEquals(PinResult.Cooldown(30), pins.verify("123456"))
        // A deadline saved before a reboot lies far ahead of the new uptime; the wait stays 30 s.
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("lock_metadata", 0).edit()
            .putLong("cooldown_until", SystemClock.elapsedRealtime() + 3 * 24 * 3600 * 1000L).commit()
        assertEquals(PinResult.Cooldown(30), pins.verify("123456"))
    }

    @Test
    fun changeNeedsTheCurrentPin() {
        pins.setPin("123456")
        assertEquals(PinChangeResult.Rejected(PinResult.Failed(4)), pins.changePin("654321", "222222"))
        assertEquals(PinChangeResult.Success, pins.changePin("123456", "222222"))
        assertEquals(PinResult.Success, pins.verify("222222"))
    }
}
