/*
 * Remote vault endpoint: download may yield null, upload sends the vault against a base revision,
 * and putConsent returns a Boolean.
 */
package id.dorlevex.app.data

import id.dorlevex.app.domain.VaultState

interface VaultTransport {
    suspend fun download(): DownloadOutcome?

    suspend fun upload(
        baseRevision: Long,
        operationId: String,
        vault: VaultState,
        includeTanner: Boolean,
    ): UploadOutcome

    suspend fun putConsent(
        scope: String,
        version: String,
        granted: Boolean,
        decisionId: String,
    ): Boolean
}
