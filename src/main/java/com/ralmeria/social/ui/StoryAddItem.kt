/*
 * Draws the "Your story" entry for a lazy list: a 56dp circle holding a plus sign, with a small
 * label under it, stacked in a column.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * As a LazyItemScope extension, it can only be called from inside a lazy list item block.
 */
@Composable
private fun LazyItemScope.StoryAddItem(onAddStory: () -> Unit) {
    // The click target is the whole column, so tapping either the circle or the label calls
    // onAddStory.
    Column(
        modifier = Modifier.clickable(onClick = onAddStory),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip comes before background so the fill is drawn in the circle shape and not as a
        // square.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Text("＋", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(4.dp))
        Text("Your story", style = MaterialTheme.typography.labelSmall)
    }
}
