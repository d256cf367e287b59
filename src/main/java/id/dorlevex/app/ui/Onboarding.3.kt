package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Profile step of the onboarding screen: nickname, age band chips and the timezone row with its dropdown.
@Composable
private fun ColumnScope.ProfileStep(
    nicknameState: MutableState<String>,
    ageBandState: MutableState<String>,
    timezoneState: MutableState<String>,
    zoneMenuState: MutableState<Boolean>,
    deviceTimezone: String
) {
    // These delegates write through to the caller's MutableState objects, so edits persist after
    // this step leaves composition.
    var nickname by nicknameState
    var ageBand by ageBandState
    var timezone by timezoneState
    var zoneMenu by zoneMenuState

    OnboardingSteps(2)
    PageHeading("Kenalan dulu, yuk", "Isi seperlunya. Kamu bisa melewati langkah ini.")

    // Nickname is capped at 30 characters
    FormField("Nama panggilan (opsional)", nickname, { nickname = it.take(30) })

    SectionTitle("Kelompok usia (opsional)")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The label text is itself the stored age band, with en dashes in the ranges. Tapping the
        // selected chip sets the same value again, so it stays selected. The four chips split the
        // row width equally.
        for (value in listOf("< 10", "10\u201312", "13\u201315", "16\u201319")) {
            FilterChip(
                selected = ageBand == value,
                onClick = { ageBand = value },
                label = { Text(value) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    // The Box anchors the DropdownMenu so it opens at the timezone row.
    Box {
        AppRow("Zona waktu", timezone, Icons.Outlined.Public, "Ubah", onClick = { zoneMenu = true })
        DropdownMenu(
            expanded = zoneMenu,
            onDismissRequest = { zoneMenu = false }
        ) {
            // The device zone comes first; it is not repeated if it is one of the listed zones
            for (zone in listOf(deviceTimezone, "Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura").distinct()) {
                // Choosing a zone stores its ID string and closes the menu in the same tap.
                DropdownMenuItem(
                    text = { Text(zone) },
                    onClick = {
                        timezone = zone
                        zoneMenu = false
                    }
                )
            }
        }
    }

    InfoStrip("Bisa diubah nanti melalui Profil.")
}
