/*
 * Three age brackets, each paired with a fixed wire string.
 */
package id.dorlevex.app.ui.auth

enum class AgeGroup(val wire: String) { Under13("under13"), Teen("13to17"), Adult("18plus") }
