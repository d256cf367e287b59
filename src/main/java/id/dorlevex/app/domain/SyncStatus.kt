package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

/** Local sync lifecycle state. */
@Serializable
enum class SyncStatus { OFF, PENDING, SYNCING, SYNCED, CONFLICT, ERROR }
