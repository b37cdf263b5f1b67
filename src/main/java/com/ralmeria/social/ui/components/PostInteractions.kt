/*
 * Renders a reaction control for a post: a button shows the user's current reaction emoji and the
 * like count, and tapping it opens a dropdown with every entry of REACTIONS. That one list of type
 * to emoji pairs drives both the lookup in emojiForReaction and the menu buttons, so adding a pair
 * adds a choice. Whether the menu is open is kept locally in ReactionPicker. The chosen type
 * leaves only through onReact, so the highlight changes only when the caller passes the new
 * myReaction back in.
 */
package com.ralmeria.social.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Which reactions a user can choose from, as type to emoji pairs.
val REACTIONS = listOf(
    "like" to "👍",
    "love" to "❤️",
    "laugh" to "😂",
    "wow" to "😮",
    "sad" to "😢",
    "dislike" to "👎"
)

/**
 * Linear search by type; null or an unlisted type such as "angry" falls back to 🙂.
 */
fun emojiForReaction(type: String?): String =
    REACTIONS.find { (t, _) -> t == type }?.second ?: "🙂"

/**
 * A button that shows the current reaction (or 🙂 when there is none)
 * with the like count beside it. Tapping opens a row of choices; picking one
 * closes the menu and calls [onReact] with its type.
 */
@Composable
fun ReactionPicker(
    myReaction: String?,
    likeCount: Int,
    onReact: (String) -> Unit
) {
    // Remembered so the menu stays open across recompositions until a pick or dismissal resets it.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) {
            // A non-null but unlisted type also shows 🙂, yet is still drawn bold in the primary
            // colour.
            val face = if (myReaction != null) emojiForReaction(myReaction) else "🙂"
            Text(
                "$face  $likeCount",
                color = if (myReaction != null) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (myReaction != null) FontWeight.Bold else FontWeight.Normal
            )
        }
        // Dismissing by tapping outside only closes the menu and never calls onReact.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Row(
                Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                REACTIONS.forEach { (type, emoji) ->
                    TextButton(onClick = {
                        open = false
                        onReact(type)
                    }) {
                        // Only the emoji whose type equals myReaction is tinted primary;
                        // Unspecified lets the others keep the inherited colour.
                        Text(
                            emoji,
                            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
                            color = if (myReaction == type)
                                MaterialTheme.colorScheme.primary
                            else androidx.compose.ui.graphics.Color.Unspecified
                        )
                    }
                }
            }
        }
    }
}
