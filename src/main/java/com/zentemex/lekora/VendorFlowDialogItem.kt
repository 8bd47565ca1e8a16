package com.zentemex.lekora

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class VendorFlowDialogItem(
    private val items: List<String>,
    private val selectedInlined: SnapshotStateList<String>,
    private val primaryDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this throws.
        val line = items[idx]
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (line in selectedInlined) SoftGold else Color.White)
                .clickable {
                    // A primary entry that is not in the selection is stale, so it is cleared
                    // before toggling.
                    vendorFlowPrimary(primaryDelegate)?.takeIf { it == line && line !in selectedInlined }
                        ?.let { primaryDelegate.value = null }
                    // Toggle the selection; the primary entry moves to another selected one when removed.
                    if (line in selectedInlined || !selectedInlined.add(line)) {
                        // When the removed entry was primary, the first remaining selected entry
                        // takes over, or null when the selection is now empty.
                        if (selectedInlined.remove(line) && vendorFlowPrimary(primaryDelegate) == line) {
                            primaryDelegate.value = selectedInlined.firstOrNull()
                        }
                    } else {
                        // A newly added entry always becomes the primary one.
                        primaryDelegate.value = line
                    }
                }.padding(16.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Text(line, Modifier.weight(1f))
            // The badge is shown on one row at most, since primaryDelegate holds a single value.
            if (vendorFlowPrimary(primaryDelegate) == line) {
                Text(
                    "Primary",
                    fontSize = 12.sp,
                    modifier =
                        Modifier
                            .background(SoftGold, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // With a null onCheckedChange the checkbox only mirrors the selection; the row's
            // clickable does all toggling, so one tap cannot toggle twice.
            Checkbox(
                checked = line in selectedInlined,
                onCheckedChange = null,
            )
        }
        HorizontalDivider(color = Line)
    }
}
