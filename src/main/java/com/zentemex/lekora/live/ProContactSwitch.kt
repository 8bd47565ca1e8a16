/*
 * A checked-state callback for one contact: a blank service hands the contact to categoryFor, and
 * otherwise the checked value adds or removes its id in selected.
 */
package com.zentemex.lekora.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ProContactSwitch(
    private val service: String,
    private val candidate: ProContact,
    private val selected: SnapshotStateList<String>,
    private val categoryFor: MutableState<ProContact?>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (service.isBlank()) {
            categoryFor.value = candidate
        } else if (checked && candidate.id !in selected) {
            selected.add(candidate.id)
        } else if (!checked) {
            selected.remove(candidate.id)
        }
    }
}
