/*
 * Runs the first-run setup as one composable state machine. OnboardingScreen keeps every answer in
 * saveable state plus an integer step, draws one page per step through the shared Screen wrapper,
 * and on the last page passes a Profile and the consent flag to MainViewModel.finishOnboarding.
 * The education, privacy-policy and account overlays are checked before the step switch, so
 * raising one of their flags replaces the step page until the flag is cleared. Step builders get
 * either the MutableState holders, which they read and write through the small read/write helpers,
 * or plain values with change callbacks. A shorter flow and a set of alternative step builders
 * reuse the same cards, rows and step indicator defined at the end.
 */
package id.dorlevex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.Profile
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

/**
 * initialStep only seeds the step on first composition, because rememberSaveable restores the
 * saved value after recreation. auth defaults to the ViewModel from viewModel(), so the auth
 * screens share one instance across route changes.
 */
@Composable
fun OnboardingScreen(viewModel: MainViewModel, initialStep: Int = 0, auth: AuthViewModel = viewModel()) {
    // Several answers keep both the holder and a delegated var over it. The holder is passed to
    // step builders such as ConsentContent and CycleLengthContent, which write it directly. The
    // var is used for local reads and writes, and both touch the same state.
    val stepState = rememberSaveable { mutableIntStateOf(initialStep) }; var step by stepState
    val consentState = rememberSaveable { mutableStateOf(false) }; var consent by consentState
    // An empty string means no age band was chosen. Step 2 keeps its button disabled until both
    // this and the nickname are non-blank.
    var ageBand by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    val cycleState = rememberSaveable { mutableStateOf("") }; var cycle by cycleState
    val periodState = rememberSaveable { mutableStateOf("") }; var period by periodState
    val experienceState = rememberSaveable { mutableStateOf(Experience.UNSET) }; var experience by experienceState
    var storageCloud by rememberSaveable { mutableStateOf(false) }
    val policyState = rememberSaveable { mutableStateOf(false) }; var policy by policyState
    // authRoute survives leaving the auth flow. Reopening the flow from step 0 therefore shows the
    // last route that was set, not necessarily the login screen.
    var authRoute by rememberSaveable { mutableStateOf("auth_login") }
    val educationState = rememberSaveable { mutableStateOf(false) }; var education by educationState
    var authFlow by rememberSaveable { mutableStateOf(false) }
    // deviceTimezone uses plain remember, so it is read again after recreation. timezone only
    // takes it as the first-run default, and after that it keeps its saved value.
    val deviceTimezone = remember { ZoneId.systemDefault().id }
    var timezone by rememberSaveable { mutableStateOf(deviceTimezone) }
    // The dropdown flag is not saveable, so after recreation the timezone menu comes back closed.
    var timezoneMenu by remember { mutableStateOf(false) }
    // Steps run 0..4, then 8, 5, then 6 only when experience is YES, and finally 7.
    BackHandler(step > 0 && !policy && !education && !authFlow) {
        // Back steps follow the page order rather than plain decrement: 8 goes to 4, 5 goes to 8,
        // and 7 goes to 6 or 5 depending on the experience answer. Every other step drops by one,
        // so 6 goes to 5 and 3 goes to 2. At step 0, or while an overlay is up, this handler is
        // disabled and back handling passes on.
        step = when (step) { 8 -> 4; 5 -> 8; 7 -> if (experience == Experience.YES) 6 else 5; else -> step - 1 }
    }
    // The policy and education handlers are enabled only while their overlay is showing. Each one
    // just clears its flag, so back returns to whatever sat underneath.
    BackHandler(policy) { policy = false }
    BackHandler(education) { education = false }
    // Education is checked before policy and the auth flow, so it overlays both. Returning from it
    // keeps the current authRoute.
    if (education) {
        // The close arrow clears the same flag as the back handler. The page under it, whether
        // policy, auth flow or step, is redrawn unchanged.
        Screen("Edukasi umum", { education = false }) {
            InformationCard("Informasi umum", "Tidak khusus epilepsi. Tidak menggantikan saran tenaga kesehatan.", Icons.Outlined.School)
            // The holder itself is passed so that the section's own button can clear the overlay.
            EducationSection(educationState)
        }
        return
    }
    // The policy page can be raised from step 1's link or from the consent step. Closing it
    // returns to that same step, because step is left untouched.
    if (policy) { PrivacyPolicyScreen { policy = false }; return }
    if (authFlow) {
        // Targets starting with onboard_ leave the auth flow and jump to a fixed step. "home"
        // leaves it at the current step. Any other target becomes authRoute, and unknown routes
        // render LoginScreen.
        // "cloud" also leaves it at the current step, and "auth_security" (signed in) leaves
        // it at step 5.
        fun go(target: String) {
            // This local go is what every auth screen receives as ::go. "education" raises the
            // overlay but leaves authFlow set, so closing education returns to the same auth
            // screen. "onboard_cycle" sets step 6 whatever the experience answer is. For example,
            // "onboard_needs" gives step 5 with the flow closed, while "auth_register2" only
            // changes authRoute.
            when (target) {
                "education" -> education = true; "auth_verify_guardian", "auth_verify_adult" -> authRoute = target
                "auth_security" -> { step = 5; authFlow = false }; "cloud" -> authFlow = false
                "home" -> authFlow = false; "onboard_trial" -> { step = 3; authFlow = false }; "onboard_storage" -> { step = 4; authFlow = false }; "onboard_needs" -> { step = 5; authFlow = false }; "onboard_profile" -> { step = 8; authFlow = false }; "onboard_cycle" -> { step = 6; authFlow = false }; else -> authRoute = target
            }
        }
        // This handler is composed only while the auth flow shows and is added after the step
        // handler, so it takes back presses here. Any non-login route first returns to
        // "auth_login", and a second back leaves the flow. For example: auth_forgot, then
        // auth_login, then the onboarding step.
        BackHandler { if (authRoute == "auth_login") authFlow = false else authRoute = "auth_login" }
        // The route string picks the auth screen. The "policy" route shows the policy inside the
        // flow, and closing it always goes to "auth_login" rather than to the previous route. Any
        // route not listed falls to LoginScreen.
        when (authRoute) {
            "auth_register1" -> RegisterStep1Screen(auth, ::go); "auth_verify" -> VerifyEmailScreen(auth, ::go); "auth_register2" -> RegisterStep2Screen(auth, ::go)
            "auth_age" -> AgeGroupScreen(auth, ::go); "auth_recovery_code" -> RecoveryCodeScreen(auth, ::go); "auth_guardian_request" -> GuardianRequestScreen(auth, ::go)
            "auth_guardian_status" -> GuardianStatusScreen(auth, ::go); "auth_forgot" -> ForgotPasswordScreen(auth, ::go)
            "auth_new_password" -> NewPasswordScreen(auth, ::go); "auth_password_done" -> PasswordUpdatedScreen(::go); "policy" -> PrivacyPolicyScreen { authRoute = "auth_login" }
            else -> LoginScreen(auth, false, ::go)
        }
        // The early return keeps the step page from being drawn under the auth screen.
        return
    }
    // Step 8 comes between 4 and 5 in page order. The else branch covers 7 and any other value, so
    // an initialStep of 9 would also open the final guide.
    when (step) {
        // Start moves to the privacy page. The cloud link opens the auth flow at the current
        // authRoute, which is "auth_login" on a fresh start.
        0 -> Screen { OpeningScreen({ step = 1 }, { authFlow = true }) }
        // The policy link on this page raises the policy overlay, and "Saya mengerti" moves on to
        // the profile page.
        1 -> Screen("Privasi lebih dulu", { step = 0 }, action = { Primary("Saya mengerti", { step = 2 }) }, content = { PrivacyDetailPanel(true, { policy = true }) })
        // The button needs both fields non-blank, so a nickname of only spaces keeps it disabled.
        // Nickname edits keep their first 20 characters, and the timezone menu state is hoisted
        // here.
        2 -> Screen("Profil awal", { step = 1 }, action = { Primary("Simpan & lanjut", { step = 3 }, enabled = nickname.isNotBlank() && ageBand.isNotBlank()) }) {
            ProfileValuesStep(nickname, { nickname = it.take(20) }, ageBand, { ageBand = it }, timezone, { timezone = it }, timezoneMenu, { timezoneMenu = it }, deviceTimezone)
            InformationCard("Bukan diagnosis", "Sumber: WHO", Icons.Outlined.Info)
        }
        // This page has no Screen action button. ConsentContent writes stepState to 4 itself, and
        // it can also raise the policy or education overlay through the holders passed in.
        3 -> Screen("Persetujuan pengguna", { step = 2 }) {
            ConsentContent(policyState, stepState, educationState, consentState)
        }
        // With cloud chosen, the flow opens at "auth_register1", and the auth screens later leave
        // through go, for example "onboard_profile" to step 8. With local storage chosen, it goes
        // straight to step 8.
        4 -> Screen("Simpan catatanmu", { step = 3 }, action = { Primary("Lanjut", { if (storageCloud) { authRoute = "auth_register1"; authFlow = true } else { step = 8 } }) }) {
            // The first argument marks a card as recommended, not as selected. Clicking a card
            // writes storageCloud, and the cloud card's text appends the trial note only while
            // local storage is chosen.
            StorageRow(true, "Simpan di HP ini", "Lebih privat", "Otomatis di HP ini.", { storageCloud = false }); StorageRow(false, "Simpan di akun & backup", "Lintas perangkat", "Email, password, pemulihan, backup${if (storageCloud) "" else "; 14 hari tanpa premium"}.", { storageCloud = true })
        }
        // Only YES opens the cycle page. NO and UNSET both skip to the final guide, step 7.
        5 -> Screen("Kenali kebutuhanmu", { step = 8 }, action = { Primary("Lanjut", { step = if (experience == Experience.YES) 6 else 7 }) }) {
            ExperienceContent(experienceState)
        }
        // CycleLengthContent validates its two fields and moves to step 7 itself. This page has no
        // Screen action button.
        6 -> Screen("Kenali siklusmu", { step = 5 }) {
            CycleLengthContent(cycleState, periodState, stepState, viewModel); InformationCard("Rata-rata", "Perkiraan, bukan diagnosis.", Icons.Outlined.Analytics)
        }
        // Here the nickname is optional, because "Lanjut" is always enabled. The 20-character cap
        // matches step 2.
        8 -> Screen("Nama panggilan", { step = 4 }, action = { Primary("Lanjut", { step = 5 }) }) { NameInput(nickname) { nickname = it.take(20) } }
        else -> Screen("Panduan pertama", { step = if (experience == Experience.YES) 6 else 5 }) {
            FirstGuideInline()
            // Blank fields fall back to "Sesi" and "Dewasa 18+". Consent is passed next to the
            // profile, not inside it.
            Primary("Masuk ke DorleVex", { viewModel.finishOnboarding(Profile(nickname = nickname.ifBlank { "Sesi" }, ageBand = ageBand.ifBlank { "Dewasa 18+" }, experience = experience, timezone = timezone, cycleLength = cycle.toIntOrNull(), periodLength = period.toIntOrNull()), consent) }, enabled = true)
        }
    }
}

// The shorter onboarding flow: opening, privacy, then nickname and age range. Nothing opens it now.
@Composable
private fun SimpleOnboardingScreen(onComplete: () -> Unit) {
    // The step is saveable, while policy and cloudForm reset on recreation. Both step 2 buttons
    // set step 3, which has no branch in this when, so nothing is emitted after that.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var policy by remember { mutableStateOf(false) }
    var cloudForm by remember { mutableStateOf(false) }
    var nickname by rememberSaveable { mutableStateOf("") }
    var ageBand by rememberSaveable { mutableStateOf("") }
    when (step) {
        0 -> Screen {
            OpeningScreen({ step = 1 }, { cloudForm = true })
        }
        1 -> Screen(action = { PrimaryButton("Lanjutkan", { step = 2 }) }) {
            PrivacyDetailPanel(true) { policy = true }
        }
        2 -> Screen(action = {
            PrimaryButton("Lanjutkan", { step = 3 })
            // Skipping discards whatever was entered on this step
            TextButton({
                nickname = ""
                ageBand = ""
                step = 3
            }, Modifier.fillMaxWidth()) { Text("Lewati") }
        }) {
            Text("Nama panggilanmu", style = MaterialTheme.typography.headlineLarge)
            Text("Opsional. Nama ini hanya disimpan di perangkat.")
            // Unlike the main flow, this field applies no length cap.
            OutlinedTextField(nickname, { nickname = it }, label = { Text("Opsional") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("Rentang usiamu", style = MaterialTheme.typography.headlineLarge)
            Text("Pilih yang paling cocok, atau lewati jika belum ingin memilih.")
            // Each pair holds a stored key and a shown label, so ageBand holds values such as
            // "dewasa_muda". Both the radio button and the whole row select the value, and picking
            // one again keeps it selected.
            listOf("remaja" to "Remaja", "dewasa_muda" to "Dewasa muda", "dewasa" to "Dewasa", "lainnya" to "Lainnya").forEach { (value, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    leadingContent = { RadioButton(selected = ageBand == value, onClick = { ageBand = value }) },
                    modifier = Modifier.clickable { ageBand = value }
                )
            }
        }
    }
}

// Opening step: the welcome page with its three features, start and the optional cloud sign-in.
@Composable
private fun ColumnScope.OpeningScreen(onStart: () -> Unit, onCloud: () -> Unit) {
    // The title is built as one annotated string, with its second word drawn in Berry.
    Text(buildAnnotatedString {
        append("Cycle")
        withStyle(SpanStyle(color = Berry)) { append("Mate") }
    }, style = MaterialTheme.typography.headlineMedium)
    // The illustration is chosen by the name "calendar" and is given the full width at 200 dp
    // height.
    Illustration("calendar", Modifier
        .fillMaxWidth()
        .height(200.dp))
    Text("Kenali tubuhmu,\ndengan nyaman", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    Text("Catat haid, pahami perubahan tubuh, dan temukan panduan yang sesuai.", color = Muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        WelcomeFeature("Catatan siklusmu", "Pantau tanggal haid dan perkiraan siklus berikutnya.", DesignIcons.calendarMonth)
        WelcomeFeature("Gejala sehari-hari", "Catat gejala dan perubahan yang kamu rasakan.", Icons.Outlined.FavoriteBorder)
        WelcomeFeature("Edukasi yang mudah dipahami", "Dapatkan informasi tepercaya.", DesignIcons.menuBook)
    }
    PrimaryButton("Mulai", onStart)
    // Opens the optional cloud account form
    TextButton(onCloud, Modifier.fillMaxWidth()) { Text("Gunakan akun cloud") }
    // The ColumnScope receiver is what allows align to centre this line on its own.
    Text("Bisa digunakan tanpa akun cloud.", color = Muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
}

// Privacy step: where records are kept and who controls them. policyLink shows the link to the
// full terms and privacy policy.
@Composable
private fun ColumnScope.PrivacyDetailPanel(policyLink: Boolean, onPolicy: () -> Unit) {
    // The icon and heading are centred through the ColumnScope receiver, while the feature rows
    // take the full width.
    Spacer(Modifier.height(16.dp))
    Icon(Icons.Outlined.Shield, contentDescription = null, tint = Muted, modifier = Modifier
        .size(64.dp)
        .align(Alignment.CenterHorizontally))
    Text("Catatanmu, pilihanmu", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
    Spacer(Modifier.height(12.dp))
    WelcomeFeature("Mulai tanpa akun", "Gunakan penyimpanan di perangkat.", Icons.Outlined.PhoneAndroid)
    WelcomeFeature("Cloud opsional", "Aktifkan saat kamu ingin mencadangkan catatan.", Icons.Outlined.Cloud)
    WelcomeFeature("Kontrol tetap di tanganmu", "Kelola, ekspor, atau hapus catatan melalui pengaturan.", Icons.Outlined.Settings)
    // When policyLink is false the terms link is hidden. Both callers shown here pass true.
    if (policyLink) TextButton(onPolicy) { Text("Ketentuan Layanan & Kebijakan Privasi") }
}

/**
 * Each read/write pair only gets or sets one holder's value. A write from a click lambda is a
 * snapshot-state write, so composables reading that holder recompose.
 */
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
    // This version closes a cloudForm flag instead of authFlow. "auth_security" and "home" both
    // set step 5, "cloud" only closes the form, and "education" closes it and raises
    // educationOnly. Any other route, including the onboard_ targets, is stored as authRoute with
    // the form left open.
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
 * Values are read at call time. Blank answers become null here rather than the fallbacks used in
 * OnboardingScreen: a nickname of "  " trims to "" and becomes null. Numeric text such as "28"
 * becomes 28, while "" becomes null.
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

/**
 * The button clears the same flag as the overlay's back arrow and back handler.
 */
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
        DesignIcons.menuBook
    )
    PrimaryButton("Kembali ke penyiapan", { writeEducationOnly(educationOnly, false) })
}

// Profile step of the onboarding screen: nickname, age band chips and the timezone row with its dropdown.
@Composable
private fun ColumnScope.ProfileStep(
    nicknameState: MutableState<String>,
    ageBandState: MutableState<String>,
    timezoneState: MutableState<String>,
    zoneMenuState: MutableState<Boolean>,
    deviceTimezone: String
) {
    // Delegating to the caller's holders means every edit here writes straight into the caller's
    // state.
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
        // The values use en dashes and are stored exactly as shown, for example "13–15". Selecting
        // a chip again keeps it selected, so once chosen an age band cannot be cleared here.
        for (value in listOf("< 10", "10\u201312", "13\u201315", "16\u201319")) {
            FilterChip(
                selected = ageBand == value,
                onClick = { ageBand = value },
                label = { Text(value) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    Box {
        AppRow("Zona waktu", timezone, Icons.Outlined.Public, "Ubah", onClick = { zoneMenu = true })
        DropdownMenu(
            expanded = zoneMenu,
            onDismissRequest = { zoneMenu = false }
        ) {
            // The device zone comes first; it is not repeated if it is one of the listed zones
            for (zone in listOf(deviceTimezone, "Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura").distinct()) {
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

// The profile step with plain values and change callbacks, as OnboardingScreen calls it.
@Composable
private fun ColumnScope.ProfileValuesStep(
    nickname: String,
    onNickname: (String) -> Unit,
    ageBand: String,
    onAgeBand: (String) -> Unit,
    timezone: String,
    onTimezone: (String) -> Unit,
    zoneMenu: Boolean,
    onZoneMenu: (Boolean) -> Unit,
    deviceTimezone: String
) {
    OnboardingSteps(2)
    PageHeading("Kenalan dulu, yuk", "Isi seperlunya. Kamu bisa melewati langkah ini.")

    FormField("Nama panggilan (opsional)", nickname, onNickname)

    SectionTitle("Kelompok usia (opsional)")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (value in listOf("< 10", "10\u201312", "13\u201315", "16\u201319")) {
            FilterChip(
                selected = ageBand == value,
                onClick = { onAgeBand(value) },
                label = { Text(value) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    Box {
        AppRow("Zona waktu", timezone, Icons.Outlined.Public, "Ubah", onClick = { onZoneMenu(true) })
        DropdownMenu(
            expanded = zoneMenu,
            onDismissRequest = { onZoneMenu(false) }
        ) {
            // The device zone comes first; it is not repeated if it is one of the listed zones
            for (zone in listOf(deviceTimezone, "Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura").distinct()) {
                DropdownMenuItem(
                    text = { Text(zone) },
                    onClick = {
                        onTimezone(zone)
                        onZoneMenu(false)
                    }
                )
            }
        }
    }

    InfoStrip("Bisa diubah nanti melalui Profil.")
}

// This part of the onboarding screen builds the consent, storage and experience
// steps. Its state helpers are declared elsewhere in the same file and are used here:
//   private fun writePolicy(policy: MutableState<Boolean>, value: Boolean)
//   private fun writeStep(step: MutableIntState, value: Int)
//   private fun writeAuthRoute(authRoute: MutableState<String>, value: String)
//   private fun writeEducationOnly(educationOnly: MutableState<Boolean>, value: Boolean)
//   private fun writeCloudForm(cloudForm: MutableState<Boolean>, value: Boolean)
//   private fun readConsent(consent: MutableState<Boolean>): Boolean
//   private fun writeConsent(consent: MutableState<Boolean>, value: Boolean)
//   private fun readStorageCloud(storageCloud: MutableState<Boolean>): Boolean
//   private fun writeStorageCloud(storageCloud: MutableState<Boolean>, value: Boolean)
//   private fun readExperience(experience: MutableState<Experience>): Experience
//   private fun writeExperience(experience: MutableState<Experience>, value: Experience)
@Composable
private fun ColumnScope.ConsentContent(
    policy: MutableState<Boolean>,
    step: MutableIntState,
    educationOnly: MutableState<Boolean>,
    consent: MutableState<Boolean>
) {
    // The consent flag is read on each composition, so the checkbox and button follow it. The flag
    // stays in the caller's saved state and is what finishOnboarding receives.
    Text("Pahami sebelum setuju", style = MaterialTheme.typography.headlineMedium)
    AppCard(containerColor = supportSurface) {
        Text("Data yang kami kumpulkan", fontWeight = FontWeight.Bold)
        Text("Catatan siklus, gejala, gaya hidup, obat, nyeri, dan prakiraan.")
        Text("Untuk mengenali pola siklusmu dan menyusun ringkasan lokal di perangkat.", color = muted)
    }
    AppCard(containerColor = supportSurface) {
        Text("Data tidak dibagikan ke perusahaan obat, asuransi, majikan, atau pengiklan.", fontWeight = FontWeight.Bold)
        Text("Penyedia AI wellness menerima prompt & ringkasan dengan identitas dilepas saat akun berbasis cloud digunakan.", color = muted)
    }
    TextButton({ writePolicy(policy, true) }) { Text("Lihat pengungkapan lengkap") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(readConsent(consent), { writeConsent(consent, it) })
        Text("Saya memahami penggunaan data yang dijelaskan.", Modifier.weight(1f))
    }
    // The continue button is enabled only while the box is ticked, and it writes step 4.
    PrimaryButton("Setuju dan lanjutkan", { writeStep(step, 4) }, enabled = readConsent(consent))
    // This raises the education overlay without changing the step, so closing it returns to this
    // consent page.
    TextButton({ writeEducationOnly(educationOnly, true) }, Modifier.fillMaxWidth()) { Text("Saya hanya ingin fitur edukasi di perangkat ini") }
}

@Composable
private fun ColumnScope.StorageContinueButton(
    storageCloud: MutableState<Boolean>,
    authRoute: MutableState<String>,
    cloudForm: MutableState<Boolean>,
    step: MutableIntState
) {
    // This variant sends cloud users to "auth_age" and sets a cloudForm flag, whereas step 4 in
    // OnboardingScreen opens "auth_register1". Local storage goes to step 8 in both.
    PrimaryButton("Lanjutkan", {
        if (readStorageCloud(storageCloud)) {
            writeAuthRoute(authRoute, "auth_age")
            writeCloudForm(cloudForm, true)
        } else {
            writeStep(step, 8)
        }
    })
}

@Composable
private fun ColumnScope.StorageChoiceContent(
    storageCloud: MutableState<Boolean>
) {
    Text("Pilih yang nyaman", style = MaterialTheme.typography.headlineMedium)
    // Both cards derive their selection from one boolean, so exactly one is shown as selected at
    // any time.
    ChoiceCard("Di perangkat ini", "Mulai tanpa akun. Catatan tersimpan di perangkat ini.", !readStorageCloud(storageCloud), { writeStorageCloud(storageCloud, false) })
    ChoiceCard("Dengan akun cloud", "Cadangkan catatan dan pulihkan saat berganti perangkat.", readStorageCloud(storageCloud), { writeStorageCloud(storageCloud, true) })
    InfoStrip("Pilihan ini bisa diubah nanti.")
}

@Composable
private fun ColumnScope.ExperienceContinueButton(
    step: MutableIntState,
    experience: MutableState<Experience>
) {
    // YES leads to the cycle page (step 6), and any other answer leads to step 7, as on step 5.
    PrimaryButton("Lanjutkan", { writeStep(step, if (readExperience(experience) == Experience.YES) 6 else 7) })
}

@Composable
private fun ColumnScope.ExperienceContent(
    experience: MutableState<Experience>
) {
    PageHeading("Sudah pernah menstruasi?", "Jawabanmu membantu menyesuaikan beranda.")
    // The three cards map one-to-one onto YES, NO and UNSET. OnboardingScreen starts at UNSET, so
    // "Belum yakin" is selected first.
    ChoiceCard("Sudah pernah", selected = readExperience(experience) == Experience.YES, onClick = { writeExperience(experience, Experience.YES) })
    ChoiceCard("Belum pernah", selected = readExperience(experience) == Experience.NO, onClick = { writeExperience(experience, Experience.NO) })
    ChoiceCard("Belum yakin", selected = readExperience(experience) == Experience.UNSET, onClick = { writeExperience(experience, Experience.UNSET) })
    Text("Kamu bisa memperbaruinya nanti.", color = muted)
}

@Composable
private fun ColumnScope.CycleLengthContent(
    cycleText: MutableState<String>,
    periodText: MutableState<String>,
    step: MutableIntState,
    viewModel: MainViewModel
) {
    PageHeading("Biasanya berapa lama?", "Isi jika kamu tahu. Bisa dilewati.")
    FormField(
        label = "Jarak antarawal haid (hari)",
        value = cycleText.value,
        onValueChange = { cycleText.value = it.filter(Char::isDigit).take(2) },
        supporting = "Dari awal haid ke awal haid berikutnya.",
        showSupporting = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box is checked whenever the field is blank. Ticking it clears the field, and
        // unticking does nothing, so it stays checked until digits are typed.
        Checkbox(
            checked = cycleText.value.isBlank(),
            onCheckedChange = { if (it) cycleText.value = "" }
        )
        Text("Belum tahu", color = Muted)
    }
    FormField(
        label = "Durasi haid (hari)",
        value = periodText.value,
        onValueChange = { periodText.value = it.filter(Char::isDigit).take(2) },
        showSupporting = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Works the same as the cycle checkbox: ticking clears the period text, and the box
        // reflects blankness.
        Checkbox(
            checked = periodText.value.isBlank(),
            onCheckedChange = { if (it) periodText.value = "" }
        )
        Text("Belum tahu", color = Muted)
    }
    InfoStrip("Perkiraan akan mengikuti catatan berikutnya.")
    PrimaryButton(
        text = "Simpan dan lanjutkan",
        onClick = {
            // Empty fields are allowed; filled ones must be within range
            val cycle = cycleText.value.toIntOrNull()
            val period = periodText.value.toIntOrNull()
            when {
                // && binds tighter than ||, so each filled field is checked against its own range.
                // A cycle of "12" shows the message and stays on this page, while a blank cycle
                // with a period of "5" moves to step 7. A period of "0" fails.
                cycle != null && cycle !in 15..90 || period != null && period !in 1..14 ->
                    viewModel.showMessage("Panjang siklus harus 15–90 dan durasi 1–14 hari.")
                else -> step.intValue = 7
            }
        }
    )
    // Skipping clears both fields, so the final profile gets null for both lengths.
    TextButton(
        onClick = {
            cycleText.value = ""
            periodText.value = ""
            step.intValue = 7
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Lewati dulu") }
}

@Composable
private fun ColumnScope.OnboardingNextButton(step: MutableIntState) {
    // Continue and skip lead to the same step 5, so nothing entered alongside is checked here.
    PrimaryButton("Lanjutkan", { step.intValue = 5 })
    TextButton(onClick = { step.intValue = 5 }, modifier = Modifier.fillMaxWidth()) { Text("Lewati") }
}

@Composable
private fun WelcomeFeature(title: String, body: String, icon: ImageVector, education: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HeroIcon(icon, tint = if (education) educationAccent else berry, bg = if (education) Lilac else Blush)
        Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(body, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * remember keyed on the holder keeps one lambda instance across recompositions. Edits keep the
 * first 30 characters.
 */
@Composable private fun ColumnScope.nicknameStep(nickname: MutableState<String>) {
    PageHeading("Kamu ingin dipanggil apa?", "Gunakan nama panggilan yang nyaman untukmu.")
    FormField(
        "Nama panggilan (opsional)",
        nickname.value,
        remember(nickname) {
            { it: String ->
                // Nicknames are capped at 30 characters
                nickname.value = it.take(30)
            }
        },
    )
    // The greeting appears only for a non-blank nickname and shows it as typed.
    if (nickname.value.isNotBlank()) Text("Hai, ${nickname.value}", color = berry, fontWeight = FontWeight.SemiBold)
    Text("Nama lengkap tidak diperlukan.", style = MaterialTheme.typography.bodyMedium, color = muted)
}

/**
 * The button's lambda is remembered against all eight holders. finish reads their values when
 * clicked, so later edits are still included.
 */
@Composable private fun ColumnScope.readyStep(viewModel: MainViewModel, nickname: MutableState<String>, ageBand: MutableState<String>, experience: MutableState<Experience>, timezone: MutableState<String>, cycleText: MutableState<String>, periodText: MutableState<String>, consent: MutableState<Boolean>) {
    Illustration("book", Modifier.fillMaxWidth().height(110.dp))
    Text("Mulai dengan langkah kecil", style = MaterialTheme.typography.headlineMedium)
    AppCard(containerColor = SupportSurface) { Text("• Jelajahi Belajar kapan saja.") }
    AppCard(containerColor = SupportSurface) { Text("• Catat gejala saat perlu.") }
    AppCard(containerColor = SupportSurface) { Text("• Tandai periodemu bila ingin mendapatkan prediksi.") }
    Text("Tidak perlu mengisi semuanya sekaligus.", color = muted)
    PrimaryButton(
        "Buka beranda",
        remember(viewModel, nickname, ageBand, experience, timezone, cycleText, periodText, consent) {
            {
                finish(
                    viewModel = viewModel,
                    nickname = nickname,
                    ageBand = ageBand,
                    experience = experience,
                    timezone = timezone,
                    cycleText = cycleText,
                    periodText = periodText,
                    consent = consent,
                )
            }
        }
    )
}

/**
 * Stateless: it shows the given nickname, and any cap comes from onChange. OnboardingScreen caps
 * it at 20 characters.
 */
@Composable private fun ColumnScope.NameInput(nickname: String, onChange: (String) -> Unit) {
    PageHeading("Kamu ingin dipanggil apa?", "Gunakan nama panggilan yang nyaman untukmu.")
    FormField(
        "Nama panggilan (opsional)",
        nickname,
        onChange,
    )
    if (nickname.isNotBlank()) Text("Hai, $nickname", color = berry, fontWeight = FontWeight.SemiBold)
    Text("Nama lengkap tidak diperlukan.", style = MaterialTheme.typography.bodyMedium, color = muted)
}

/**
 * The same content as readyStep without its button. In OnboardingScreen the finishing button is
 * added after this call.
 */
@Composable private fun ColumnScope.FirstGuideInline() {
    Illustration("book", Modifier.fillMaxWidth().height(110.dp))
    Text("Mulai dengan langkah kecil", style = MaterialTheme.typography.headlineMedium)
    AppCard(containerColor = SupportSurface) { Text("• Jelajahi Belajar kapan saja.") }
    AppCard(containerColor = SupportSurface) { Text("• Catat gejala saat perlu.") }
    AppCard(containerColor = SupportSurface) { Text("• Tandai periodemu bila ingin mendapatkan prediksi.") }
    Text("Tidak perlu mengisi semuanya sekaligus.", color = muted)
}

// Step indicator: three numbered circles joined by dividers, with a progress label below.
@Composable
private fun OnboardingSteps(current: Int) {
    // Circles up to current are filled, those before current show a check mark, and later ones
    // show their number. For current 2: circle one is a filled ✓, circle two is a filled "2",
    // circle three is plain. current 0 leaves all three plain.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (step in 1..3) {
                // The divider before each circle takes that circle's colour, so the line into a
                // reached step is coloured too.
                if (step > 1) HorizontalDivider(Modifier.width(36.dp), color = if (step <= current) berry else outlineSoft)
                Surface(shape = CircleShape, color = if (step <= current) berry else supportSurface) {
                    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { Text(if (step < current) "✓" else step.toString(), color = if (step <= current) Color.White else muted, style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
        Text("Langkah $current dari 3", style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

// Soft berry fill of the storage card's label pills.
private val berrySoft = Blush

@Composable
private fun SafetyChoiceCard(label: String, title: String, body: String, recommended: Boolean, onClick: () -> Unit) {
    // A recommended card gets a berry border, a white-on-berry label pill and a second pill.
    // Otherwise it gets a soft outline and a berry-on-blush label.
    Surface(onClick = onClick, shape = RoundedCornerShape(24.dp), color = Color.White, border = BorderStroke(1.5.dp, if (recommended) berry else outlineSoft), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(21.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, style = MaterialTheme.typography.labelMedium, color = if (recommended) Color.White else berry, modifier = Modifier.background(if (recommended) berry else berrySoft, CircleShape).padding(horizontal = 11.dp, vertical = 5.dp))
                if (recommended) Text("B2C default", style = MaterialTheme.typography.labelMedium, color = berry, modifier = Modifier.background(berrySoft, CircleShape).padding(horizontal = 11.dp, vertical = 5.dp))
            }
            Text(title, style = MaterialTheme.typography.bodySmall, color = muted, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// The storage card with its recommended flag first, as OnboardingScreen lists it.
@Composable
private fun StorageRow(recommended: Boolean, label: String, title: String, body: String, onClick: () -> Unit) =
    SafetyChoiceCard(label, title, body, recommended, onClick)
