/*
 * Sets up the app's light Material 3 theme. Fixed brand colours feed a light colour scheme, a
 * four-weight variable font family feeds the type scale, and rounded corner sizes feed a shape
 * set. DorleVexTheme installs all three through MaterialTheme and sets a default content colour,
 * so any screen composed inside it picks them up without passing them around.
 */
package id.dorlevex.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.dorlevex.app.R

/**
 * Public colours. BerryDark, Success and SuccessSurface are not mapped into the scheme, so they
 * reach screens only by direct reference.
 */
val Berry = Color(0xFFB42367)
val BerryDark = Color(0xFF8E1950)
val Blush = Color(0xFFFCE7F0)
val Lilac = Color(0xFFEEE9F7)
val EducationAccent = Color(0xFF6C55A3)
val Ink = Color(0xFF211A2C)
val Muted = Color(0xFF6F667A)
val AppBackground = Color(0xFFFFFFFF)
val SupportSurface = Color(0xFFF7F5FA)
val OutlineSoft = Color(0xFFE6E1EA)
val Destructive = Color(0xFFB42318)
val Success = Color(0xFF2D7D55)
val SuccessSurface = Color(0xFFE8F5EE)

/**
 * Any role not set here keeps its lightColorScheme default. outline and outlineVariant share
 * OutlineSoft, so borders drawn with either role look the same.
 */
private val Scheme = lightColorScheme(
    primary = Berry,
    onPrimary = Color.White,
    primaryContainer = Blush,
    onPrimaryContainer = Ink,
    secondary = EducationAccent,
    secondaryContainer = Lilac,
    onSecondaryContainer = Ink,
    background = AppBackground,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = SupportSurface,
    onSurfaceVariant = Muted,
    error = Destructive,
    outline = OutlineSoft,
    outlineVariant = OutlineSoft,
)

// Plus Jakarta Sans variable font, with the weight axis pinned for each weight.
val Jakarta = FontFamily(
    Font(R.font.plus_jakarta_sans, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.plus_jakarta_sans, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.plus_jakarta_sans, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.plus_jakarta_sans, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Builds a Jakarta style with size and line height in sp, for example type(16, 24) gives 16sp text
 * on a 24sp line. Every weight passed below is one of the four declared in Jakarta, so each
 * matches a font entry with its own pinned weight.
 */
private fun type(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontFamily = Jakarta, fontWeight = weight, fontSize = size.sp, lineHeight = lineHeight.sp)

/**
 * Sets all fifteen Typography slots. Body lines run about 1.5 times the size (14 to 21), while
 * display lines are tighter (44 to 52).
 */
private val AppTypography = Typography(
    displayLarge = type(44, 52, FontWeight.Bold),
    displayMedium = type(40, 48, FontWeight.Bold),
    displaySmall = type(36, 44, FontWeight.Bold),
    headlineLarge = type(28, 36, FontWeight.Bold),
    headlineMedium = type(26, 34, FontWeight.Bold),
    headlineSmall = type(24, 32, FontWeight.Bold),
    titleLarge = type(20, 28, FontWeight.Bold),
    titleMedium = type(18, 26, FontWeight.SemiBold),
    titleSmall = type(16, 24, FontWeight.SemiBold),
    bodyLarge = type(16, 24),
    bodyMedium = type(14, 21),
    bodySmall = type(12, 18),
    labelLarge = type(15, 22, FontWeight.SemiBold),
    labelMedium = type(12, 18, FontWeight.Medium),
    labelSmall = type(11, 16, FontWeight.Medium),
)

// Corner radii: 20dp for cards, 14dp for controls.
val CardShape = RoundedCornerShape(20.dp)
val ControlShape = RoundedCornerShape(14.dp)
/**
 * The medium and large slots reuse ControlShape and CardShape, so Material components using those
 * slots match screens that apply the public shapes directly.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = ControlShape,
    large = CardShape,
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun DorleVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, shapes = AppShapes, typography = AppTypography) {
        // Ink becomes the default colour for text and icons that are not inside a Surface, which
        // would otherwise get black.
        CompositionLocalProvider(LocalContentColor provides Ink, content = content)
    }
}
