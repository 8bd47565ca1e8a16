/*
 * Provides a matchParentSize modifier that simply fills the maximum available size.
 */
package com.zentemex.lekora

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

fun Modifier.matchParentSize(): Modifier = this.fillMaxSize()
