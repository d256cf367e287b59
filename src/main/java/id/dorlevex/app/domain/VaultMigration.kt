/*
 * Accepts vault states with schema 3 through 5, stamping older ones as current.
 */
package id.dorlevex.app.domain

object VaultMigration {
    const val CURRENT_SCHEMA = 5

    fun migrate(candidate: VaultState): VaultState =
        when {
            // Schema 3 or 4 only has its version number raised to 5, with no other field changed.
            candidate.schemaVersion in 3..CURRENT_SCHEMA ->
                if (candidate.schemaVersion < CURRENT_SCHEMA) {
                    candidate.copy(schemaVersion = CURRENT_SCHEMA)
                } else {
                    candidate
                }

            else -> throw IllegalArgumentException("Versi data ${candidate.schemaVersion} belum didukung.")
        }
}
