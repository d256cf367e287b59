package id.dorlevex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.ui.auth.AgeGroupScreen
import id.dorlevex.app.ui.auth.AuthViewModel
import id.dorlevex.app.ui.auth.ForgotPasswordScreen
import id.dorlevex.app.ui.auth.GuardianRequestScreen
import id.dorlevex.app.ui.auth.GuardianStatusScreen
import id.dorlevex.app.ui.auth.LoginScreen
import id.dorlevex.app.ui.auth.NewPasswordScreen
import id.dorlevex.app.ui.auth.PasswordUpdatedScreen
import id.dorlevex.app.ui.auth.RecoveryCodeScreen
import id.dorlevex.app.ui.auth.RegisterStep1Screen
import id.dorlevex.app.ui.auth.RegisterStep2Screen
import id.dorlevex.app.ui.auth.VerifyEmailScreen
import java.time.ZoneId

@Composable
fun OnboardingScreen(viewModel: MainViewModel, initialStep: Int = 0, auth: AuthViewModel = viewModel()) {
    // initialStep applies only on first composition. A restored saved step takes precedence.
    var step by rememberSaveable { mutableIntStateOf(initialStep) }
    var consent by rememberSaveable { mutableStateOf(false) }
    var ageBand by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var cycle by rememberSaveable { mutableStateOf("") }
    var period by rememberSaveable { mutableStateOf("") }
    var experience by rememberSaveable { mutableStateOf(Experience.UNSET) }
    var storage by rememberSaveable { mutableStateOf(false) }
    var policy by rememberSaveable { mutableStateOf(false) }
    var auth_route by rememberSaveable { mutableStateOf("auth_login") }
    var education by rememberSaveable { mutableStateOf(false) }
    var authFlow by rememberSaveable { mutableStateOf(false) }
    val deviceTimezone = remember { ZoneId.systemDefault().id }
    var timezone by rememberSaveable { mutableStateOf(deviceTimezone) }
    // This is not saveable, so the timezone menu closes after recreation.
    var timezoneMenu by remember { mutableStateOf(false) }
    // Steps run 0..4, then 8, 5, then 6 only when experience is YES, and finally 7.
    BackHandler(step > 0 && !policy && !education && !authFlow) {
        // Steps 8, 5 and 7 are out of numeric order, so a plain step - 1 would go wrong here. From
        // 8 it would reach 7, the final guide, and from 5 it would skip 8.
        step = when (step) { 8 -> 4; 5 -> 8; 7 -> if (experience == Experience.YES) 6 else 5; else -> step - 1 }
    }
    BackHandler(policy) { policy = false }
    // Compose gives priority to the most recently composed enabled BackHandler, so this one wins
    // over the policy and step handlers while it is active.
    BackHandler(education) { education = false }
    // Education is checked before policy and the auth flow, so it overlays both. Returning from it
    // keeps the current auth_route.
    if (education) {
        Screen("Edukasi umum", { education = false }) {
            InformationCard("Informasi umum", "Tidak khusus epilepsi. Tidak menggantikan saran tenaga kesehatan.", Icons.Outlined.School)
        }
        return
    }
    if (policy) { PrivacyPolicyScreen { policy = false }; return }
    if (authFlow) {
        // Targets starting with onboard_ leave the auth flow and jump to a fixed step. "home"
        // leaves it at the current step. Any other target becomes auth_route, and unknown routes
        // render LoginScreen.
        fun go(target: String) {
            when (target) {
                "education" -> education = true; "auth_verify_guardian", "auth_verify_adult" -> auth_route = target
                "home" -> authFlow = false; "onboard_trial" -> { step = 3; authFlow = false }; "onboard_storage" -> { step = 4; authFlow = false }; "onboard_needs" -> { step = 5; authFlow = false }; "onboard_profile" -> { step = 8; authFlow = false }; "onboard_cycle" -> { step = 6; authFlow = false }; else -> auth_route = target
            }
        }
        // Back from any auth screen returns to login, not to the previous auth screen. Back from
        // login leaves the auth flow.
        BackHandler { if (auth_route == "auth_login") authFlow = false else auth_route = "auth_login" }
        when (auth_route) {
            "auth_register1" -> RegisterStep1Screen(auth, ::go); "auth_verify" -> VerifyEmailScreen(auth, ::go); "auth_register2" -> RegisterStep2Screen(auth, ::go)
            "auth_age" -> AgeGroupScreen(auth, ::go); "auth_recovery_code" -> RecoveryCodeScreen(auth, ::go); "auth_guardian_request" -> GuardianRequestScreen(auth, ::go)
            "auth_guardian_status" -> GuardianStatusScreen(auth, ::go); "auth_forgot" -> ForgotPasswordScreen(auth, ::go)
            "auth_new_password" -> NewPasswordScreen(auth, ::go); "auth_password_done" -> PasswordUpdatedScreen(::go); "policy" -> PrivacyPolicyScreen { auth_route = "auth_login" }
            else -> LoginScreen(auth, false, ::go)
        }
        return
    }
    when (step) {
        0 -> Screen { OpeningScreen({ step = 1 }, { authFlow = true }) }
        1 -> Screen("Privasi lebih dulu", { step = 0 }, action = { Primary("Saya mengerti", { step = 2 }) }, content = { PrivacyDetailPanel(true, { policy = true }) })
        2 -> Screen("Profil awal", { step = 1 }, action = { Primary("Simpan & lanjut", { step = 3 }, enabled = nickname.isNotBlank() && ageBand.isNotBlank()) }) {
            // The nickname is cut to its first 20 characters. For example, a 25-character entry
            // keeps 20.
            NameInput(nickname) { nickname = it.take(20) }; AgeBandInput(ageBand) { ageBand = it }; TimezoneInput(timezone, timezoneMenu, deviceTimezone, { timezoneMenu = it }) { timezone = it }
            InformationCard("Bukan diagnosis", "Sumber: WHO", Icons.Outlined.Info)
        }
        3 -> Screen("Persetujuan pengguna", { step = 2 }) {
            ConsentPanel(PrivacyShortPoints, true, consent, { consent = it }, { policy = true }, { step = 4 }, { education = true }, { Primary("Lanjut ke penyimpanan", { step = 4 }, enabled = consent) })
        }
        // Choosing account storage enters registration and skips step 8. Device storage continues
        // to step 8.
        4 -> Screen("Simpan catatanmu", { step = 3 }, action = { Primary("Lanjut", { if (storage) { auth_route = "auth_register1"; authFlow = true } else { step = 8 } }) }) {
            StorageRow(true, "Simpan di HP ini", "Lebih privat", "Otomatis di HP ini.", { storage = false }); StorageRow(false, "Simpan di akun & backup", "Lintas perangkat", "Email, password, pemulihan, backup${if (storage) "" else "; 14 hari tanpa premium"}.", { storage = true })
        }
        5 -> Screen("Kenali kebutuhanmu", { step = 8 }, action = { Primary("Lanjut", { step = if (experience == Experience.YES) 6 else 7 }) }) {
            ExperienceOptions(experience) { experience = it }
        }
        6 -> Screen("Kenali siklusmu", { step = 5 }) {
            CycleInputs(cycle, { cycle = it }, period, { period = it }); InformationCard("Rata-rata", "Perkiraan, bukan diagnosis.", Icons.Outlined.Analytics)
            Primary("Simpan siklus awal", { step = 7 })
        }
        8 -> Screen("Nama panggilan", { step = 4 }, action = { Primary("Lanjut", { step = 5 }) }) { NameInput(nickname) { nickname = it.take(20) } }
        else -> Screen("Panduan pertama", { step = 6 }) {
            FirstGuideInline()
            // Blank fields fall back to "Sesi" and "Dewasa 18+". UNSET experience counts as true
            // here, because only NO gives false.
            Primary("Masuk ke DorleVex", { viewModel.saveOnboarding(nickname.ifBlank { "Sesi" }, ageBand.ifBlank { "Dewasa 18+" }, experience != Experience.NO, timezone, cycle, period, consent) }, enabled = true)
        }
    }
}
