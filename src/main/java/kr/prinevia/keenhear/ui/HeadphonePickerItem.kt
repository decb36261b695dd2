/*
 * Draws one row of a lazy list of headphone profiles. Tapping the row saves that profile's id in
 * settings, sets hpEnabled if it was off, and then calls onPicked. The row shows the profile's
 * name, then its kind, source and filter count. A check mark appears when the saved id matches
 * this profile.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.dsp.HeadphoneProfile

@Composable
internal fun LazyItemScope.HeadphonePickerItem(
    items: List<HeadphoneProfile>,
    settings: Settings,
    onPicked: () -> Unit,
    index: Int,
) {
    // The index must fall within items, or this lookup throws.
    val p = items[index]
    RowItem(onClick = {
        settings.batch {
            settings.hpProfileID = p.id
            // hpEnabled is only written when it is false, so an enabled setting stays as it is.
            if (!settings.hpEnabled) settings.hpEnabled = true
        }
        onPicked()
    }) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(p.name)
            Text(
                "${p.kind} · ${p.source} · ${p.filters.size} 필터",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (settings.hpProfileID == p.id) {
            Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}
