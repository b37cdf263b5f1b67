/*
 * Renders one dropdown menu entry. A click launches a coroutine on the given scope that removes
 * this message from the caller-owned message list and then closes the menu by clearing menuFor.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralmeria.social.data.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConversationMenuItemContent (
    private val scope: CoroutineScope,
    private val bearer: String,
    private val message: MessageDto,
    private val menuFor: MutableState<Int?>,
    private val messages: MutableState<List<MessageDto>>,
) {
    @Composable
    operator fun invoke(
        dropdownMenuScope: ColumnScope,
    ) {
        // The click handler is rebuilt only when the scope, token or message changes
        val onClick: () -> Unit =
            remember(scope, bearer, message) {
                {
                    scope.launch {
                        // This filters by id, so any duplicates with the same id also go.
                        // Assigning a new list, rather than mutating the old one, lets state
                        // readers see the change.
                        messages.value = messages.value.filter { it.id != message.id }
                        menuFor.value = null
                    }
                }
            }
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = onClick,
        )
    }
}
