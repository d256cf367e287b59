/*
 * Turns a VaultState into a JSON upload payload with a fixed set of fields, reads a decrypted
 * payload back into a VaultState, and merges a remote vault into the local one. buildPayload
 * delegates each record list to a per-type writer. parseVault reads the same keys back through the
 * private readers at the bottom of the file, dropping records that lack required strings.
 * mergeRemote runs one generic fold per record list, which counts added records and collects
 * conflicts in locals shared across the four folds. The object itself holds no mutable state.
 */
package id.dorlevex.app.domain

import id.dorlevex.app.data.api.bool
import id.dorlevex.app.data.api.int
import id.dorlevex.app.data.api.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds, parses and merges the sync payload. Every field that goes onto
 * the wire is listed here explicitly, so the payload can't grow by accident.
 */
object SyncContract {
    /**
     * parseVault stamps this constant on the result regardless of the schemaVersion the payload
     * carried.
     */
    const val SCHEMA_VERSION = 5
    const val HEALTH_SCOPE = "health_recording"
    const val TANNER_SCOPE = "tanner_sync"
    val SCOPES = listOf(HEALTH_SCOPE, TANNER_SCOPE)

    /** Upload size cap in bytes. */
    const val MAX_PAYLOAD_BYTES = 1_000_000

    /**
     * Build the closed upload payload. Soft-delete markers are included.
     * When includeTanner is false, tannerRecords is absent entirely.
     */
    fun buildPayload(vault: VaultState, includeTanner: Boolean): JsonObject =
        buildJsonObject {
            // Optional profile and record fields are omitted rather than written as null, and
            // parseVault reads an absent key back as null.
            put("schemaVersion", SCHEMA_VERSION)
            put("onboardingComplete", vault.onboardingComplete)
            putJsonObject("profile") {
                put("timezone", vault.profile.timezone)
                vault.profile.cycleLength?.let { put("cycleLength", it) }
                vault.profile.periodLength?.let { put("periodLength", it) }
            }
            putJsonObject("consent") { put("granted", vault.consent.granted) }
            // When includeTanner is false the tannerRecords key is missing, and parseVault then
            // yields an empty tanner list because a missing array reads as empty.
            put("includeTanner", includeTanner)
            putJsonArray("periods") { vault.periods.forEach { add(periodJson(it)) } }
            putJsonArray("checkins") { vault.checkins.forEach { add(checkinJson(it)) } }
            putJsonArray("symptoms") { vault.symptoms.forEach { add(symptomJson(it)) } }
            if (includeTanner) {
                putJsonArray("tannerRecords") { vault.tannerRecords.forEach { add(tannerJson(it)) } }
            }
        }

    /**
     * Counts UTF-8 bytes of the compact JSON text, not characters, so a note containing "é" adds
     * two bytes; compare against MAX_PAYLOAD_BYTES.
     */
    fun payloadSizeBytes(payload: JsonObject): Int =
        payload.toString().encodeToByteArray().size

    /**
     * Soft-deleted records still go out with deletedAt so the other side can apply the deletion
     * during its merge.
     */
    private fun periodJson(p: PeriodRecord) = buildJsonObject {
        put("id", p.id); put("start", p.start)
        p.end?.let { put("end", it) }; p.deletedAt?.let { put("deletedAt", it) }
    }

    private fun checkinJson(c: BleedingCheckin) = buildJsonObject {
        put("id", c.id); put("periodId", c.periodId); put("date", c.date)
        // Enums travel by constant name and are read back with valueOf, so renaming a constant
        // makes older payloads fall back to UNSURE for flow or null for the yes/no answers.
        put("flow", c.flow.name)
        c.soakedHourly?.let { put("soakedHourly", it.name) }
        c.dizzy?.let { put("dizzy", it.name) }
        c.pain?.let { put("pain", it) }
        // The note is always written, even when empty.
        put("note", c.note)
        c.deletedAt?.let { put("deletedAt", it) }
    }

    private fun symptomJson(s: SymptomRecord) = buildJsonObject {
        put("id", s.id); put("date", s.date); put("score", s.score)
        putJsonArray("tags") { s.tags.forEach { add(JsonPrimitive(it)) } }
        put("note", s.note); s.deletedAt?.let { put("deletedAt", it) }
    }

    private fun tannerJson(t: TannerRecord) = buildJsonObject {
        put("id", t.id); put("localDate", t.localDate)
        t.breastStage?.let { put("breastStage", it) }
        t.pubicHairStage?.let { put("pubicHairStage", it) }
        t.deletedAt?.let { put("deletedAt", it) }
    }

    // ── import ──────────────────────────────────────────────────────────

    /**
     * Parse a decrypted payload into a VaultState. Records missing a
     * required field are skipped.
     */
    fun parseVault(payload: JsonObject): VaultState {
        val profile = payload["profile"]?.jsonObject
        // A period survives only if both id and start are strings; the labelled return drops it
        // otherwise, so {"id":"p1"} with no start is skipped.
        val periods = payload.array("periods").mapNotNull { it.takeIf { o -> o.str("id") != null }
            ?.let { PeriodRecord(it.str("id")!!, it.str("start") ?: return@mapNotNull null,
                end = it.str("end"), deletedAt = it.str("deletedAt")) } }
        val checkins = payload.array("checkins").mapNotNull { el ->
            el.takeIf { it.str("id") != null }?.let { o ->
                BleedingCheckin(id = o.str("id")!!, periodId = o.str("periodId") ?: return@mapNotNull null,
                    date = o.str("date") ?: return@mapNotNull null,
                    flow = runCatching { FlowLevel.valueOf(o.str("flow") ?: "UNSURE") }.getOrDefault(FlowLevel.UNSURE),
                    soakedHourly = o.tri("soakedHourly"), dizzy = o.tri("dizzy"),
                    pain = o.int("pain"), note = o.str("note").orEmpty(),
                    deletedAt = o.str("deletedAt"))
            }
        }
        val symptoms = payload.array("symptoms").mapNotNull { el ->
            el.takeIf { it.str("id") != null }?.let { o ->
                SymptomRecord(id = o.str("id")!!, date = o.str("date") ?: return@mapNotNull null,
                    score = o.int("score"), tags = o.stringArray("tags"),
                    note = o.str("note").orEmpty(), deletedAt = o.str("deletedAt"))
            }
        }
        val tanner = payload.array("tannerRecords").mapNotNull { el ->
            el.takeIf { it.str("id") != null }?.let { o ->
                TannerRecord(id = o.str("id")!!, localDate = o.str("localDate") ?: return@mapNotNull null,
                    breastStage = o.int("breastStage"), pubicHairStage = o.int("pubicHairStage"),
                    deletedAt = o.str("deletedAt"))
            }
        }
        // Defaults when the payload lacks them: onboardingComplete false, timezone "Asia/Jakarta",
        // cycle and period lengths null.
        return VaultState(
            schemaVersion = SCHEMA_VERSION,
            onboardingComplete = payload.bool("onboardingComplete") ?: false,
            profile = Profile(
                timezone = profile?.str("timezone") ?: "Asia/Jakarta",
                cycleLength = profile?.int("cycleLength"),
                periodLength = profile?.int("periodLength"),
            ),
            periods = periods, checkins = checkins, symptoms = symptoms,
            tannerRecords = tanner,
        )
    }

    // ── merge ───────────────────────────────────────────────────────────

    /**
     * Merge remote records into local: missing records are added; on a real
     * clash local is kept and a conflict is reported for review. Remote
     * deletions propagate when the local record is not deleted.
     */
    fun mergeRemote(local: VaultState, remote: VaultState): MergeResult {
        // Shared by every fold call below, so the final count covers additions across all four
        // record lists.
        var added = 0
        val conflicts = mutableListOf<Conflict>()

        fun <T, K> fold(
            localList: List<T>, remoteList: List<T>,
            key: (T) -> K, label: (T) -> String, isTombstoned: (T) -> Boolean,
            differs: (T, T) -> Boolean, detail: (T) -> String, kind: String,
        ): List<T> {
            // If the local list holds two records with the same key, only the last survives. A
            // second remote record with a repeated key is compared against the first one just
            // added.
            val byKey = localList.associateBy(key).toMutableMap()
            for (remoteRecord in remoteList) {
                val recordKey = key(remoteRecord)
                val localRecord = byKey[recordKey]
                // Branch order matters: a local tombstone is checked first, so when both sides are
                // deleted the local record stays. When neither is deleted and they match, nothing
                // changes. When they differ, local is kept and the conflict carries the remote
                // record's label and detail.
                when {
                    localRecord == null -> { byKey[recordKey] = remoteRecord; added++ }
                    isTombstoned(localRecord) -> {} // local deletion wins outright
                    isTombstoned(remoteRecord) -> byKey[recordKey] = remoteRecord // propagate remote deletion
                    differs(localRecord, remoteRecord) -> conflicts += Conflict(kind, label(remoteRecord), detail(remoteRecord))
                }
            }
            // The map keeps insertion order, so local records come first, in their order, followed
            // by newly added remote records.
            return byKey.values.toList()
        }

        // Keys differ by type. Checkins match on the (periodId, date) pair, and symptoms match on
        // date alone, so two symptoms with different ids on the same date clash. The remote
        // profile is taken only when the local timezone is blank.
        val merged = local.copy(
            periods = fold(local.periods, remote.periods, PeriodRecord::id, PeriodRecord::id,
                { it.deletedAt != null },
                { a, b -> a.start != b.start || a.end != b.end }, { it.start }, "period"),
            checkins = fold(local.checkins, remote.checkins, { it.periodId to it.date },
                { "${it.periodId}:${it.date}" }, { it.deletedAt != null },
                { a, b -> a.flow != b.flow || a.soakedHourly != b.soakedHourly || a.dizzy != b.dizzy || a.pain != b.pain || a.note != b.note },
                { it.date }, "checkin"),
            symptoms = fold(local.symptoms, remote.symptoms, SymptomRecord::date, SymptomRecord::date,
                { it.deletedAt != null },
                { a, b -> a.score != b.score || a.tags != b.tags || a.note != b.note },
                { it.date }, "symptom"),
            tannerRecords = fold(local.tannerRecords, remote.tannerRecords, TannerRecord::id, TannerRecord::id,
                { it.deletedAt != null },
                { a, b -> a.breastStage != b.breastStage || a.pubicHairStage != b.pubicHairStage },
                { it.localDate }, "tanner"),
            profile = if (local.profile.timezone.isBlank()) remote.profile else local.profile,
        )
        return MergeResult(merged, added, conflicts)
    }

    /**
     * kind names the record list, key is the record's label (for example "p1:d" for a checkin),
     * and detail is the remote record's date or start.
     */
    data class Conflict(val kind: String, val key: String, val detail: String)
    data class MergeResult(val vault: VaultState, val added: Int, val conflicts: List<Conflict>) {
        /**
         * True whenever at least one fold found a differing, undeleted pair.
         */
        val needsReview: Boolean get() = conflicts.isNotEmpty()
    }
}

// Readers for parseVault: a missing or mistyped array reads as empty, an unknown answer as null.
private fun JsonObject.str(key: String): String? = string(key)
/**
 * An absent key or an unknown constant name both give null.
 */
private fun JsonObject.tri(key: String): TriAnswer? = str(key)?.let { runCatching { TriAnswer.valueOf(it) }.getOrNull() }
/**
 * Elements that are not objects are dropped silently.
 */
private fun JsonObject.array(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
/**
 * JSON null elements are dropped. A number keeps its text, so 3 becomes "3".
 */
private fun JsonObject.stringArray(key: String): List<String> = (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
