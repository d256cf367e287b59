package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Click handler of one education category item: selects it and reports the change.
private fun onEducationCategoryClick(
    item: String,
    categoryChanged: (String) -> Unit,
    category: MutableState<String>
) {
    // The state is set before the callback runs, so the callback already sees this item as
    // selected.
    category.value = item
    categoryChanged(item)
}

// Content of one education category item: icon and label, white when selected, muted otherwise.
@Composable
private fun EducationCategoryItemContent(
    item: String,
    icon: ImageVector,
    category: MutableState<String>
) {
    // A 48 dp minimum height keeps the row at the usual minimum touch-target size even though the
    // icon is only 20 dp.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (category.value == item) Color.White else Muted
        )
        // Selection is decided by string equality, so two items with the same label would both
        // show as selected.
        Text(
            item,
            color = if (category.value == item) Color.White else Muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
