/*
 * Turns vault uploads, downloads and consent decisions into authenticated JSON calls on the API
 * client and maps each result to an outcome type. Upload and download handle failures the same
 * way: offline becomes Retry, and other failures are classified by SyncFailurePolicy. Network and
 * session-expired kinds then retry and the rest block, with conflicts mapped separately only on
 * upload. Two private JsonObject helpers read values leniently and yield null when a key is
 * missing or its content does not parse.
 */
package id.dorlevex.app.data

import id.dorlevex.app.data.api.ApiClient
import id.dorlevex.app.data.api.ApiResult
import id.dorlevex.app.domain.SyncContract
import id.dorlevex.app.domain.SyncFailureKind
import id.dorlevex.app.domain.SyncFailurePolicy
import id.dorlevex.app.domain.VaultState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Wire implementation of [VaultTransport], bound to the real API.
 *  Nothing here knows about Room or the encrypted local vault. */
class SyncEngine(private val api: ApiClient) : VaultTransport {

    /**
     * If a success body has no numeric "revision", the base revision is kept: base 7 with no key
     * yields Uploaded(revision = 7). A missing or non-boolean "tannerSynced" reads as false.
     */
    override suspend fun upload(
        baseRevision: Long,
        operationId: String,
        vault: VaultState,
        includeTanner: Boolean,
    ): UploadOutcome {
        val body = buildJsonObject {
            put("baseRevision", baseRevision)
            put("operationId", operationId)
            put("schemaVersion", SyncContract.SCHEMA_VERSION)
            put("payload", SyncContract.buildPayload(vault, includeTanner))
        }
        return when (val res = api.post(VAULT_PATH, body, authenticated = true)) {
            is ApiResult.Success -> UploadOutcome.Uploaded(
                revision = res.body.long("revision") ?: baseRevision,
                tannerSynced = res.body["tannerSynced"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
            is ApiResult.Offline -> UploadOutcome.Retry(SyncFailureKind.Network, "Tidak ada koneksi.")
            is ApiResult.Failure -> {
                val kind = SyncFailurePolicy.classify(res.code, res.status)
                when (kind) {
                    // The server's revision is taken from the failure body when present; a null
                    // body or missing key gives a null remoteRevision.
                    SyncFailureKind.Conflict ->
                        UploadOutcome.Conflict(remoteRevision = res.body?.long("revision"))
                    SyncFailureKind.Network, SyncFailureKind.SessionExpired ->
                        UploadOutcome.Retry(kind, res.message)
                    else -> UploadOutcome.Blocked(kind, res.code, res.message)
                }
            }
        }
    }

    override suspend fun download(): DownloadOutcome {
        return when (val res = api.get(VAULT_PATH, authenticated = true)) {
            is ApiResult.Success -> {
                // The safe cast yields null both when "payload" is absent and when it is not a
                // JSON object (an array, say), so either case reaches the Blocked branch.
                val payload = res.body["payload"] as? JsonObject
                if (payload == null) {
                    // A successful response without a payload is not a usable cloud vault.
                    DownloadOutcome.Blocked(
                        kind = SyncFailureKind.Validation,
                        code = "EMPTY_VAULT",
                        message = "Cloud belum berisi data.",
                    )
                } else {
                    // A missing ownerId stays null, and a missing revision becomes 0.
                    DownloadOutcome.Downloaded(
                        ownerId = res.body.string("ownerId"),
                        vault = SyncContract.parseVault(payload),
                        revision = res.body.long("revision") ?: 0L,
                    )
                }
            }
            is ApiResult.Offline -> DownloadOutcome.Retry(SyncFailureKind.Network, "Tidak ada koneksi.")
            is ApiResult.Failure -> {
                // There is no Conflict branch here, so a conflict classification on download falls
                // through to Blocked.
                val kind = SyncFailurePolicy.classify(res.code, res.status)
                when (kind) {
                    SyncFailureKind.Network, SyncFailureKind.SessionExpired ->
                        DownloadOutcome.Retry(kind, res.message)
                    else -> DownloadOutcome.Blocked(kind, res.code, res.message)
                }
            }
        }
    }

    override suspend fun putConsent(
        scope: String,
        version: String,
        granted: Boolean,
        decisionId: String,
    ): Boolean {
        val body = buildJsonObject {
            put("version", version); put("granted", granted)
            put("decisionId", decisionId); put("scope", scope)
        }
        // Every non-Success result, offline or failure, collapses to false, so callers cannot tell
        // why the consent call failed.
        return api.post(CONSENT_PATH, body, authenticated = true) is ApiResult.Success
    }

    private companion object {
        const val VAULT_PATH = "/vault"
        const val CONSENT_PATH = "/consent"
    }
}

/**
 * Non-numeric content gives null, but jsonPrimitive throws when the value is a JSON object or
 * array.
 */
private fun kotlinx.serialization.json.JsonObject.long(key: String): Long? =
    this[key]?.jsonPrimitive?.longOrNull

private fun kotlinx.serialization.json.JsonObject.string(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull
