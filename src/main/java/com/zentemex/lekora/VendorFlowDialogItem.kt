/*
 * Draws one category row of a lazy list where several categories can be selected and one of them
 * is marked primary. The caller owns the category list, the selected list and the primary value. A
 * row click changes the selected list and the primary value, and since both are snapshot state,
 * the row's background, badge and checkbox redraw from them.
 */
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
    private val selected: SnapshotStateList<String>,
    private val primary: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must lie within items, and the row shows items[idx].
        val category = items[idx]
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (category in selected) SoftGold else Color.White)
                .clickable {
                    // Before the toggle runs, a primary that points at this category while it is
                    // not selected is cleared.
                    primary.value?.takeIf { it == category && category !in selected }
                        ?.let { primary.value = null }
                    // Toggle the selection; the primary entry moves to another selected one when removed.
                    if (category in selected || !selected.add(category)) {
                        if (selected.remove(category) && primary.value == category) {
                            // With selected [A, B] and primary B, tapping B leaves [A] with A as
                            // primary; removing the last entry sets primary to null.
                            primary.value = selected.firstOrNull()
                        }
                    } else {
                        // Each newly added category becomes primary: tapping C with [A] selected
                        // gives [A, C] with primary C.
                        primary.value = category
                    }
                }.padding(16.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // The weight takes the free width, which pushes the badge and checkbox to the end of
            // the row.
            Text(category, Modifier.weight(1f))
            // The badge is shown on one row at most, since primary holds a single value.
            if (primary.value == category) {
                Text(
                    "Primary",
                    fontSize = 12.sp,
                    modifier =
                        Modifier
                            .background(SoftGold, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // With no change handler, the checkbox only mirrors the selection, and toggling goes
            // through the row click.
            Checkbox(
                checked = category in selected,
                onCheckedChange = null,
            )
        }
        // The divider sits below the Row and separates consecutive items.
        HorizontalDivider(color = Line)
    }
}
