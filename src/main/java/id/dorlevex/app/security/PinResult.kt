/*
 * Outcomes of a PIN check; Cooldown carries the whole seconds still to wait, rounded up.
 */
package id.dorlevex.app.security

sealed interface PinResult {
    data object Success : PinResult
    data object NotConfigured : PinResult
    data class Cooldown(val seconds: Long) : PinResult
    data class Failed(val attemptsUntilCooldown: Int) : PinResult
}
