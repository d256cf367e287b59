/*
 * Loads a SessionStore.Session on demand; the result may be null.
 */
package id.dorlevex.app.security

interface SessionSource {
    fun load(): SessionStore.Session?
}
