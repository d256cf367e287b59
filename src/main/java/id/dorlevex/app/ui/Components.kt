package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The screens read the theme's palette and shapes under these names.
val berry = Berry
val blush = Blush
val lilac = Lilac
val ink = Ink
val muted = Muted
val supportSurface = SupportSurface
val outlineSoft = OutlineSoft
val educationAccent = EducationAccent
val destructive = Destructive
val success = Success
val cardShape = CardShape
val controlShape = ControlShape

private val indonesian = Locale.forLanguageTag("id-ID")

/** 5 Maret 2026 */
fun idDate(date: LocalDate): String = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", indonesian))

/** 3–8 Mar, or null when the range runs backwards. */
fun shortDateRange(from: LocalDate, to: LocalDate): String? {
    if (to.isBefore(from)) return null
    val format = DateTimeFormatter.ofPattern("d MMM", indonesian)
    return if (from == to) from.format(format) else "${from.format(format)}–${to.format(format)}"
}

/** A page: a top bar with back and title, scrolling content, and an optional bar pinned below. */
@Composable
fun Screen(
    title: String = "",
    onBack: (() -> Unit)? = null,
    contentPadding: Dp = 16.dp,
    showBack: Boolean = onBack != null,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    backLabel: String? = null,
    scrollable: Boolean = true,
    action: (@Composable () -> Unit)? = null,
    spacing: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(AppBackground).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (showBack && onBack != null) {
                if (backLabel != null) TextButton(onBack) { Text(backLabel) }
                else IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Kembali", tint = ink) }
            }
            Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.titleMedium)
        }
        val body = Modifier.weight(1f).fillMaxWidth()
        Column(
            (if (scrollable) body.verticalScroll(rememberScrollState()) else body).padding(horizontal = contentPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
        if (bottomBar != null || action != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = contentPadding, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                bottomBar?.invoke(this)
                action?.invoke()
            }
        }
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = controlShape,
        colors = ButtonDefaults.buttonColors(containerColor = berry, contentColor = Color.White)) { Text(text) }
}

/** A plain primary action, as the onboarding steps name it. */
@Composable
fun Primary(text: String, onClick: () -> Unit, enabled: Boolean = true) = PrimaryButton(text, onClick, enabled = enabled)

@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, insideColumn: Boolean = true) {
    OutlinedButton(onClick, (if (insideColumn) modifier.fillMaxWidth() else modifier).heightIn(min = 52.dp), enabled = enabled, shape = controlShape,
        border = BorderStroke(1.dp, berry), colors = ButtonDefaults.outlinedButtonColors(contentColor = berry)) { Text(label) }
}

@Composable
fun DangerButton(text: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = controlShape,
        colors = ButtonDefaults.buttonColors(containerColor = destructive, contentColor = Color.White)) { Text(text) }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall, color = ink)
}

@Composable
fun PageHeading(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        subtitle?.let { Text(it, color = muted) }
    }
}

@Composable
fun InfoStrip(text: String, tone: Color = lilac) {
    Surface(Modifier.fillMaxWidth(), shape = controlShape, color = tone) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AppCard(modifier: Modifier = Modifier, containerColor: Color = supportSurface, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier.fillMaxWidth(), shape = cardShape, color = containerColor, border = BorderStroke(1.dp, outlineSoft)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** A tappable row with a title, an optional value and icon, and a trailing label or chevron. */
@Composable
fun AppRow(
    title: String?,
    value: String? = null,
    icon: ImageVector? = null,
    trailing: String? = null,
    actionLabel: String? = null,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Surface(Modifier.fillMaxWidth(), shape = controlShape, color = supportSurface) {
        Row(
            Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Icon(it, null, Modifier.padding(end = 12.dp).size(22.dp), tint = berry) }
            Column(Modifier.weight(1f)) {
                title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                value?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
            }
            (trailing ?: actionLabel)?.let { Text(it, color = berry, fontWeight = FontWeight.SemiBold) }
            if (chevron || (onClick != null && trailing == null && actionLabel == null)) Icon(Icons.Outlined.ChevronRight, null, tint = muted)
        }
    }
}

/** Rows stacked on one card, parted by dividers. */
@Composable
fun GroupedList(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = cardShape, color = supportSurface, border = BorderStroke(1.dp, outlineSoft)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
fun GroupedRow(
    title: String,
    value: String? = null,
    icon: ImageVector? = null,
    trailing: String? = null,
    showDivider: Boolean = true,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.padding(end = 12.dp).size(22.dp), tint = berry) }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            value?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        }
        trailing?.let { Text(it, color = muted) }
        if (chevron) Icon(Icons.Outlined.ChevronRight, null, tint = muted)
    }
    if (showDivider) HorizontalDivider(color = outlineSoft)
}

@Composable
fun HeroIcon(icon: ImageVector, tint: Color = berry, bg: Color = blush) {
    Box(Modifier.size(56.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(28.dp), tint = tint)
    }
}

/** A selectable card; the chosen one is outlined in the accent colour. */
@Composable
fun ChoiceCard(title: String, subtitle: String? = null, selected: Boolean, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = controlShape,
        color = if (selected) blush else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) berry else outlineSoft),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            subtitle?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    supporting: String? = null,
    showSupporting: Boolean = supporting != null,
    numeric: Boolean = false,
    isPassword: Boolean = false,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = if (showSupporting && supporting != null) ({ Text(supporting) }) else null,
        singleLine = true,
        shape = controlShape,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = when {
            isPassword -> KeyboardType.NumberPassword
            numeric -> KeyboardType.Number
            else -> KeyboardType.Text
        }),
    )
}

@Composable
fun EmptyState(icon: ImageVector, title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HeroIcon(icon)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, color = muted)
    }
}

@Composable
fun EmptyState(title: String, body: String, actionLabel: String, onAction: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, color = muted)
        SecondaryButton(actionLabel, onAction)
    }
}

/** A question that asks to confirm a step; [destructive] paints the confirming button red. */
@Composable
fun Confirmation(
    title: String,
    body: String,
    primary: String,
    secondary: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    destructive: Boolean = false,
) {
    AppCard(containerColor = if (destructive) Color(0xFFFDECEA) else supportSurface) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, color = muted)
        if (destructive) DangerButton(primary, onPrimary) else PrimaryButton(primary, onPrimary)
        SecondaryButton(secondary, onSecondary)
    }
}

@Composable
fun StepProgress(label: String, progress: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = muted, style = MaterialTheme.typography.labelMedium)
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth(), color = berry, trackColor = blush)
    }
}

@Composable
fun SummaryLine(label: String, value: String, icon: ImageVector? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Icon(it, null, Modifier.padding(end = 8.dp).size(18.dp), tint = berry) }
        Text(label, Modifier.weight(1f), color = muted)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun Caption(text: String) {
    Text(text, color = muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun InformationCard(title: String, body: String, icon: ImageVector) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.padding(end = 12.dp).size(24.dp), tint = educationAccent)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(body, color = muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** One of a set of options; [tonal] fills the chosen one instead of outlining it. */
@Composable
fun OptionTile(label: String, selected: Boolean, onClick: () -> Unit, tonal: Boolean = false) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = controlShape,
        color = if (selected && tonal) blush else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) berry else outlineSoft),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            if (selected) Text("✓", color = berry, fontWeight = FontWeight.Bold)
        }
    }
}

/** A step of a request's progress: done, current, or still ahead. */
@Composable
fun StatusStep(title: String, detail: String, done: Boolean, active: Boolean = false, last: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.padding(end = 12.dp, top = 2.dp).size(22.dp).background(if (done) success else if (active) berry else outlineSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) { if (done) Text("✓", color = Color.White, style = MaterialTheme.typography.labelSmall) }
        Column(Modifier.padding(bottom = if (last) 0.dp else 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(detail, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun BusyRow(text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = berry, strokeWidth = 2.dp)
        Text(text, Modifier.padding(start = 12.dp), color = muted)
    }
}

/** The app itself, as a row in a group: where the records stay. */
@Composable
fun AppGroup() {
    GroupedRow("DorleVex", "Catatanmu tetap tersimpan di perangkat ini.", DesignIcons.lock, showDivider = false)
}
