/*
 * Three kinds of banner a screen can show: error, notice and success.
 */
package id.dorlevex.app.ui.auth

enum class BannerKind { Error, Notice, Success }
