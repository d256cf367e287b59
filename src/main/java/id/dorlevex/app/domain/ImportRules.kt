package id.dorlevex.app.domain

/**
 * Dedupe keys: periods and Tanner records by id, check-ins by period id plus date, symptoms by
 * date alone.
 */
object ImportRules {

    data class Report(
        val periodsToAdd: Int,
        val checkinsToAdd: Int,
        val symptomsToAdd: Int,
        val tannerToAdd: Int,
        val duplicatesSkipped: Int,
        val problems: List<String>,
        val fileCarriesConsent: Boolean,
        val fileCarriesCloudState: Boolean,
    ) { val canApply: Boolean get() = problems.isEmpty() }

    fun analyze(existing: VaultState, candidate: VaultState): Report {
        // A migration failure stops analysis with zero counts and a single problem, so canApply is
        // false.
        val migrated = runCatching { VaultMigration.migrate(candidate) }.getOrElse {
            return Report(0, 0, 0, 0, 0, listOf(it.message ?: "Versi data tidak didukung."), false, false)
        }
        val problems = mutableListOf<String>()

        val periodIds = existing.periods.map { it.id }.toSet()
        // The file's new periods are checked together with the kept ones, as merge would join them.
        runCatching { PeriodRules.validateSequence(existing.periods + migrated.periods.filter { it.id !in periodIds }) }
            .onFailure { problems += it.message ?: "Catatan menstruasi tidak valid." }

        // Catches duplicates inside the file itself; merge only filters against existing records.
        if (migrated.checkins.distinctBy { it.periodId to it.date }.size != migrated.checkins.size) {
            problems += "File memuat pemeriksaan harian ganda pada tanggal yang sama."
        }
        if (migrated.symptoms.distinctBy { it.date }.size != migrated.symptoms.size) {
            problems += "File memuat gejala ganda pada tanggal yang sama."
        }
        migrated.tannerRecords.forEach {
            // A null stage is accepted; only a set value outside 1..5 is reported.
            if (it.breastStage != null && it.breastStage !in 1..5) problems += "Nilai Tanner payudara di luar rentang 1–5."
            if (it.pubicHairStage != null && it.pubicHairStage !in 1..5) problems += "Nilai Tanner rambut pubis di luar rentang 1–5."
        }

        val checkinKeys = existing.checkins.map { it.periodId to it.date }.toSet()
        val symptomDates = existing.symptoms.map { it.date }.toSet()
        val tannerIds = existing.tannerRecords.map { it.id }.toSet()
        // Left-nested pairs ((periods to checkins) to symptoms) to tanner, so
        // added.first.first.first is the period count.
        val added = migrated.periods.count { it.id !in periodIds } to
            migrated.checkins.count { (it.periodId to it.date) !in checkinKeys } to
            migrated.symptoms.count { it.date !in symptomDates } to
            migrated.tannerRecords.count { it.id !in tannerIds }

        // Skipped equals file size minus additions per kind; 4 periods with 1 known id give 3
        // added, 1 skipped.
        return Report(
            periodsToAdd = added.first.first.first,
            checkinsToAdd = added.first.first.second,
            symptomsToAdd = added.first.second,
            tannerToAdd = added.second,
            duplicatesSkipped = migrated.periods.size - added.first.first.first + migrated.checkins.size - added.first.first.second +
                migrated.symptoms.size - added.first.second + migrated.tannerRecords.size - added.second,
            problems = problems,
            fileCarriesConsent = migrated.consent.granted || migrated.consent.history.isNotEmpty(),
            fileCarriesCloudState = migrated.cloud.enabled || migrated.cloud.ownerId != null,
        )
    }

    /**
     * Menggabungkan tanpa menimpa perubahan terbaru dengan ID atau tanggal yang sama, dan tanpa
     * secara diam-diam mengaktifkan izin/kondisi awan dari berkas pihak luar.
     */
    fun merge(existing: VaultState, candidate: VaultState): VaultState {
        // Unlike analyze, a migration failure throws here.
        val imported = VaultMigration.migrate(candidate)
        val periodIds = existing.periods.map { it.id }.toSet()
        val checkinKeys = existing.checkins.map { it.periodId to it.date }.toSet()
        val symptomDates = existing.symptoms.map { it.date }.toSet()
        val tannerIds = existing.tannerRecords.map { it.id }.toSet()
        val reminderTypes = existing.reminders.map { it.type }.toSet()
        // Existing records and reminder types win every clash; profile comes from the import, and
        // onboarding stays complete if either side is.
        return existing.copy(
            schemaVersion = VaultMigration.CURRENT_SCHEMA,
            onboardingComplete = existing.onboardingComplete || imported.onboardingComplete,
            profile = imported.profile,
            periods = existing.periods + imported.periods.filter { it.id !in periodIds },
            checkins = existing.checkins + imported.checkins.filter { (it.periodId to it.date) !in checkinKeys },
            symptoms = existing.symptoms + imported.symptoms.filter { it.date !in symptomDates },
            tannerRecords = existing.tannerRecords + imported.tannerRecords.filter { it.id !in tannerIds },
            reminders = existing.reminders + imported.reminders.filter { it.type !in reminderTypes },
        )
    }
}
