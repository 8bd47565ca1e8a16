/*
 * A no-argument callback that writes its fixed contact into the shared categoryFor state each time
 * it is invoked.
 */
package com.zentemex.lekora.live

import androidx.compose.runtime.MutableState

internal class ProContactCategoryAction(
    private val candidate: ProContact,
    private val categoryFor: MutableState<ProContact?>
) : () -> Unit {
    override fun invoke() {
        categoryFor.value = candidate
    }
}
