/*
 * Holds one immutable UI snapshot: the vault, loading and lock flags, a message and an import
 * preview.
 */
package id.dorlevex.app

import id.dorlevex.app.domain.ImportRules
import id.dorlevex.app.domain.VaultState

data class AppUiState(
    val vault: VaultState = VaultState(),
    val loading: Boolean = true,
    val locked: Boolean = false,
    val message: String? = null,
    val importPreview: ImportRules.Report? = null,
)
