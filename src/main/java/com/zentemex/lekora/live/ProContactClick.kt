/*
 * A click callback for one contact: it either hands the contact to categoryFor or toggles the
 * contact's id in the shared selected list.
 */
package com.zentemex.lekora.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ProContactClick(
    private val service: String,
    private val candidate: ProContact,
    private val selected: SnapshotStateList<String>,
    private val categoryFor: MutableState<ProContact?>
) : () -> Unit {
    override fun invoke() {
        // A blank service is empty or whitespace-only, and in that case the selection is left
        // untouched.
        if (service.isBlank()) {
            categoryFor.value = candidate
        } else if (candidate.id in selected) {
            selected.remove(candidate.id)
        } else {
            selected.add(candidate.id)
        }
    }
}
