package id.dorlevex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.Profile

private fun readStep(step: MutableIntState) = step.intValue

private fun writeStep(step: MutableIntState, value: Int) {
    step.intValue = value
}

private fun readPolicy(policy: MutableState<Boolean>) = policy.value

private fun writePolicy(policy: MutableState<Boolean>, value: Boolean) {
    policy.value = value
}

private fun readAuthRoute(authRoute: MutableState<String>) = authRoute.value

private fun writeAuthRoute(authRoute: MutableState<String>, value: String) {
    authRoute.value = value
}

private fun readEducationOnly(educationOnly: MutableState<Boolean>) = educationOnly.value

private fun writeEducationOnly(educationOnly: MutableState<Boolean>, value: Boolean) {
    educationOnly.value = value
}

private fun readCloudForm(cloudForm: MutableState<Boolean>) = cloudForm.value

private fun writeCloudForm(cloudForm: MutableState<Boolean>, value: Boolean) {
    cloudForm.value = value
}

private fun readNickname(nickname: MutableState<String>) = nickname.value

private fun writeNickname(nickname: MutableState<String>, value: String) {
    nickname.value = value
}

private fun readAgeBand(ageBand: MutableState<String>) = ageBand.value

private fun writeAgeBand(ageBand: MutableState<String>, value: String) {
    ageBand.value = value
}

private fun readConsent(consent: MutableState<Boolean>) = consent.value

private fun writeConsent(consent: MutableState<Boolean>, value: Boolean) {
    consent.value = value
}

private fun readStorageCloud(storageCloud: MutableState<Boolean>) = storageCloud.value

private fun writeStorageCloud(storageCloud: MutableState<Boolean>, value: Boolean) {
    storageCloud.value = value
}

private fun readExperience(experience: MutableState<Experience>) = experience.value

private fun writeExperience(experience: MutableState<Experience>, value: Experience) {
    experience.value = value
}

private fun readCycleText(cycleText: MutableState<String>) = cycleText.value

private fun writeCycleText(cycleText: MutableState<String>, value: String) {
    cycleText.value = value
}

private fun readPeriodText(periodText: MutableState<String>) = periodText.value

private fun writePeriodText(periodText: MutableState<String>, value: String) {
    periodText.value = value
}

private fun readTimezone(timezone: MutableState<String>) = timezone.value

private fun writeTimezone(timezone: MutableState<String>, value: String) {
    timezone.value = value
}

private fun readZoneMenu(zoneMenu: MutableState<Boolean>) = zoneMenu.value

private fun writeZoneMenu(zoneMenu: MutableState<Boolean>, value: Boolean) {
    zoneMenu.value = value
}

// Routes that leave the setup jump to step 5; any other unknown route is opened as an auth route.
private fun go(
    cloudForm: MutableState<Boolean>,
    step: MutableIntState,
    educationOnly: MutableState<Boolean>,
    authRoute: MutableState<String>,
    route: String
) {
    // Only "auth_security" and "home" change the step. "cloud" just closes the cloud form,
    // "education" also raises the education-only flag, and both leave the step as it is.
    when (route) {
        "auth_security", "home" -> {
            writeCloudForm(cloudForm, false)
            writeStep(step, 5)
        }

        "cloud" -> writeCloudForm(cloudForm, false)
        "education" -> {
            writeCloudForm(cloudForm, false)
            writeEducationOnly(educationOnly, true)
        }

        else -> writeAuthRoute(authRoute, route)
    }
}

/**
 * Consent is passed next to the profile, not inside it. Timezone and experience go through as they
 * stand.
 */
private fun finish(
    viewModel: MainViewModel,
    nickname: MutableState<String>,
    ageBand: MutableState<String>,
    experience: MutableState<Experience>,
    timezone: MutableState<String>,
    cycleText: MutableState<String>,
    periodText: MutableState<String>,
    consent: MutableState<Boolean>
) {
    viewModel.finishOnboarding(
        Profile(
            nickname = readNickname(nickname).trim().ifEmpty { null },
            ageBand = readAgeBand(ageBand).ifBlank { null },
            experience = readExperience(experience),
            timezone = readTimezone(timezone),
            cycleLength = readCycleText(cycleText).toIntOrNull(),
            periodLength = readPeriodText(periodText).toIntOrNull()
        ),
        readConsent(consent)
    )
}

@Composable
private fun ColumnScope.EducationSection(educationOnly: MutableState<Boolean>) {
    Text(
        "Mengenal menstruasi pertama",
        style = MaterialTheme.typography.headlineMedium
    )
    Text("Menstruasi adalah proses tubuh. Kamu boleh belajar lebih dulu tanpa membuat akun atau menyimpan catatan kesehatan.")
    InfoStrip("Edukasi umum tetap tersedia tanpa persetujuan pencatatan.")
    AppRow(
        "Apa yang bisa dipersiapkan?",
        "Pembalut, pakaian cadangan, dan orang tepercaya.",
        DesignIcons.MenuBook
    )
    // Clearing the flag only leaves the education view. The setup step is not changed.
    PrimaryButton("Kembali ke penyiapan") { writeEducationOnly(educationOnly, false) }
}
