package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Step indicator: three numbered circles joined by dividers, with a progress label below.
@Composable
private fun OnboardingSteps(current: Int) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (step in 1..3) {
                // A divider comes before every step after the first. With current = 2, the line
                // into step 2 is filled and the line into step 3 stays soft.
                if (step > 1) HorizontalDivider(Modifier.width(36.dp), color = if (step <= current) berry else outlineSoft)
                Surface(shape = CircleShape, color = if (step <= current) berry else supportSurface) {
                    // Steps before current show a check mark, while the current step keeps its
                    // number but is filled. A current of 0 fills nothing, and any value above 3
                    // turns all three into checks.
                    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { Text(if (step < current) "✓" else step.toString(), color = if (step <= current) Color.White else muted, style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
        // The total of 3 here has to match the 1..3 loop range above.
        Text("Langkah $current dari 3", style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

@Composable
private fun SafetyChoiceCard(label: String, title: String, body: String, recommended: Boolean, onClick: () -> Unit) {
    // The whole card is the click target. Recommended only changes the border, label colours and
    // extra badge, not the behaviour.
    Surface(onClick = onClick, shape = RoundedCornerShape(24.dp), color = Color.White, border = BorderStroke(1.5.dp, if (recommended) berry else outlineSoft), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(21.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label pill swaps its colours when recommended, to match the berry border.
                Text(label, style = MaterialTheme.typography.labelMedium, color = if (recommended) Color.White else berry, modifier = Modifier.background(if (recommended) berry else berrySoft, CircleShape).padding(horizontal = 11.dp, vertical = 5.dp))
                if (recommended) Text("B2C default", style = MaterialTheme.typography.labelMedium, color = berry, modifier = Modifier.background(berrySoft, CircleShape).padding(horizontal = 11.dp, vertical = 5.dp))
            }
            Text(title, style = MaterialTheme.typography.bodySmall, color = muted, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
