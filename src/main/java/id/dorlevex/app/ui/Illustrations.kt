/*
 * Maps a string key to a decorative illustration composable, so screens can pick artwork by name.
 * Nine known keys each load a bundled drawable, scaled to fit whatever size the caller's modifier
 * gives. Any other key falls back to an icon on a rounded, coloured surface. The modifier is
 * passed straight through, so callers set size and placement.
 */
package id.dorlevex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import id.dorlevex.app.R

/**
 * Images pass a null content description, so accessibility services treat them as decoration and
 * read nothing.
 */
@Composable
fun Illustration(kind: String, modifier: Modifier = Modifier) {
    // Matching is exact and case-sensitive, so "Journal" or " pad" reaches the fallback branch.
    when (kind) {
        "journal" -> Image(painterResource(R.drawable.illustration_journal), null, modifier, contentScale = ContentScale.Fit)
        "underwear" -> Image(painterResource(R.drawable.illustration_underwear), null, modifier, contentScale = ContentScale.Fit)
        "tanner" -> Image(painterResource(R.drawable.illustration_tanner), null, modifier, contentScale = ContentScale.Fit)
        "tissue" -> Image(painterResource(R.drawable.illustration_tissue), null, modifier, contentScale = ContentScale.Fit)
        "education" -> Image(painterResource(R.drawable.illustration_education), null, modifier, contentScale = ContentScale.Fit)
        "calendar" -> Image(painterResource(R.drawable.illustration_calendar), null, modifier, contentScale = ContentScale.Fit)
        "pad" -> Image(painterResource(R.drawable.illustration_pad), null, modifier, contentScale = ContentScale.Fit)
        "book" -> Image(painterResource(R.drawable.illustration_book), null, modifier, contentScale = ContentScale.Fit)
        "pouch" -> Image(painterResource(R.drawable.illustration_pouch), null, modifier, contentScale = ContentScale.Fit)
        else -> {
            val container = if (kind == "journal") blush else lilac
            // The fallback shows a 40 dp icon centred on a surface with controlShape, filling the
            // caller's modifier, for keys without a drawable.
            Surface(modifier, shape = controlShape, color = container) {
                Box(contentAlignment = Alignment.Center) {
                    val icon = if (kind == "journal") Icons.Outlined.EditNote else Icons.Outlined.MenuBook
                    val tint = if (kind == "journal") berry else educationAccent
                    Icon(icon, null, Modifier.size(40.dp), tint = tint)
                }
            }
        }
    }
}
