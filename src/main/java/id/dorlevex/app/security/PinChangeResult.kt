/*
 * The result of a PIN change: success, invalid format, or a rejection carrying a PinResult.
 */
package id.dorlevex.app.security

sealed interface PinChangeResult { data object Success : PinChangeResult; data object InvalidFormat : PinChangeResult; data class Rejected(val reason: PinResult) : PinChangeResult }
