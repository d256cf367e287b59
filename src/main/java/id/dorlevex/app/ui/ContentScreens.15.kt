package id.dorlevex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultState

// Opens the Tanner intro when no record exists yet, otherwise the result screen.
private fun profileScreenNavigate(navigate: (String) -> Unit, tanner: TannerRecord?) = navigate(
    if (tanner == null) "tanner_intro" else "tanner_result",
)

/**
 * done serves both as the Screen back action and as the content's finish callback.
 */
@Composable
fun EditProfileScreen(
    vault: VaultState,
    viewModel: MainViewModel,
    done: () -> Unit,
) {
    // Initial values come from the vault only on first composition. Later vault changes do not
    // reset a draft, and rememberSaveable keeps edits across recreation. A missing nickname or age
    // band starts as an empty string.
    val nickname = rememberSaveable { mutableStateOf(vault.profile.nickname.orEmpty()) }
    val ageBand = rememberSaveable { mutableStateOf(vault.profile.ageBand.orEmpty()) }
    val experience = rememberSaveable { mutableStateOf(vault.profile.experience) }
    val timezone = rememberSaveable { mutableStateOf(vault.profile.timezone) }
    // Plain remember, so dropdown menus are not restored after recreation and reopen closed.
    val zoneMenu = remember { mutableStateOf(false) }
    val experienceMenu = remember { mutableStateOf(false) }
    Screen("Ubah profil", done, scrollable = true) {
        editProfileContent(
            nickname = nickname,
            model = viewModel,
            vault = vault,
            age = ageBand,
            experience = experience,
            timezone = timezone,
            done = done,
            zoneMenu = zoneMenu,
            experienceMenu = experienceMenu,
            scope = this,
        )
    }
}

/**
 * Each helper pair below only reads or writes one state holder and never touches the vault.
 */
private fun nicknameOf(nickname: MutableState<String>): String = nickname.value

private fun setNickname(nickname: MutableState<String>, s: String) { nickname.value = s }

private fun ageOf(age: MutableState<String>): String = age.value

private fun setAge(age: MutableState<String>, s: String) { age.value = s }

private fun experienceOf(experience: MutableState<Experience>): Experience = experience.value

private fun setExperience(experience: MutableState<Experience>, value: Experience) { experience.value = value }

private fun timezoneOf(timezone: MutableState<String>): String = timezone.value

private fun setTimezone(timezone: MutableState<String>, s: String) { timezone.value = s }

private fun zoneMenuOf(zoneMenu: MutableState<Boolean>): Boolean = zoneMenu.value

private fun setZoneMenu(zoneMenu: MutableState<Boolean>, z: Boolean) { zoneMenu.value = z }

private fun experienceMenuOf(experienceMenu: MutableState<Boolean>): Boolean = experienceMenu.value

private fun setExperienceMenu(experienceMenu: MutableState<Boolean>, z: Boolean) { experienceMenu.value = z }
