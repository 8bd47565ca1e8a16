/*
 * Provides a navigation bar item for use inside a Row, drawing an icon above a label in a
 * clickable cell. Both are tinted by whether the item is selected.
 */
package com.zentemex.lekora

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zentemex.lekora.live.Gold
import com.zentemex.lekora.live.Muted

@Composable
fun RowScope.NavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    label: @Composable () -> Unit,
    colors: NavigationBarItemColors
) {
    // The selection state picks the tint. Icon and label receive it only through the content color
    // provided below, not as a parameter.
    val contentColor = if (selected) Gold else Muted
    // weight(1f) gives each item an equal share of the row, so three items each take a third of
    // the width. The whole 64 dp tall cell takes the tap.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(64.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Content that reads LocalContentColor, such as default-tinted icons and text, picks up
        // the selection color.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                icon()
                label()
            }
        }
    }
}
