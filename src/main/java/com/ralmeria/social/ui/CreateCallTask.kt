/*
 * Suspending task that creates a room named from the trimmed title and passes the room's id and
 * title to onEnterCall, or sets an error message if that fails. It clears busyState on both paths
 * but never sets it.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateRoomRequest

/** Creates a call room and opens the call screen. */
internal class CreateCallTask(
    private val bearer: String,
    private val onEnterCall: (Int, String) -> Unit,
    private val titleState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) {
    suspend operator fun invoke() {
        try {
            // A title of only spaces, such as "   ", becomes "Call".
            val name = titleState.value.trim().ifBlank { "Call" }
            val room = Api.service.createRoom(bearer, CreateRoomRequest(name))
            busyState.value = false
            onEnterCall(room.id, room.title ?: name)
        } catch (e: Exception) {
            errorState.value = "Couldn't create the call."
            busyState.value = false
        }
    }
}
