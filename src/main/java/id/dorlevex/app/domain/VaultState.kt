/*
 * Holds the app's stored state as one immutable, serializable snapshot; every field has a default,
 * so VaultState() with no arguments is a valid empty state.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent field with its default, including
 * schemaVersion.
 */
@Serializable
data class VaultState(
    val schemaVersion: Int = VaultMigration.CURRENT_SCHEMA,
    val onboardingComplete: Boolean = false,
    val profile: Profile = Profile(),
    val consent: ConsentState = ConsentState(),
    val periods: List<PeriodRecord> = emptyList(),
    val checkins: List<BleedingCheckin> = emptyList(),
    val symptoms: List<SymptomRecord> = emptyList(),
    val tannerRecords: List<TannerRecord> = emptyList(),
    val reminders: List<ReminderPreference> = emptyList(),
    val cloud: CloudState = CloudState()
)
