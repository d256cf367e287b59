/*
 * Six sync trigger values, with no data or behavior of their own.
 */
package id.dorlevex.app.domain

enum class SyncTrigger {
    LocalChange,
    CloudActivation,
    SignIn,
    AppResume,
    ConnectivityRegained,
    Manual,
}
