/*
 * Draws one pickable contact row: a tappable header with a checkbox, the business name and a
 * phone-or-email line, then a category line with a chevron, then a divider. The header click and
 * the checkbox switch get handlers built from the same service, candidate, selected list and
 * categoryFor state. The category line's handler gets only candidate and categoryFor. The checkbox
 * is checked while candidate.id is in selected.
 */
package com.zentemex.lekora.live

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentemex.lekora.Line

@Composable
internal fun AddProContactRow(
    service: String,
    candidate: ProContact,
    selected: SnapshotStateList<String>,
    categoryFor: MutableState<ProContact?>
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 0.dp)) {
        // Padding comes after clickable, so the 15dp and 9dp gaps are inside the touch area.
        Row(Modifier.fillMaxWidth().clickable(onClick = ProContactClick(service, candidate, selected, categoryFor)).padding(top = 15.dp, bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox's switch follows the row's click, so both targets behave the same.
            Checkbox(checked = candidate.id in selected, onCheckedChange = ProContactSwitch(service, candidate, selected, categoryFor))
            // A blank phone shows the email instead, so phone "" with email "a@b" shows "a@b".
            Column(Modifier.padding(start = 8.dp)) { Text(candidate.business, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 17.sp); Text(if (candidate.phone.isBlank()) candidate.email else candidate.phone, color = Muted, fontSize = 14.sp) }
        }
        // A blank service shows the prompt text, and weight(1f) pushes the chevron to the row's
        // end.
        Row(Modifier.fillMaxWidth().clickable(onClick = ProContactCategoryAction(candidate, categoryFor)).padding(start = 4.dp, bottom = 15.dp), verticalAlignment = Alignment.CenterVertically) { Text(service.ifBlank { "Choose a category to select this contact" }, Modifier.weight(1f), color = Ink, fontSize = 15.sp); Icon(Icons.Default.ChevronRight, "Change category", tint = Muted) }
        HorizontalDivider(color = Line)
    }
}
