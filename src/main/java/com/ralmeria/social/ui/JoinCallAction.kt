/*
 * Click handler that sets busyState, then joins the room inside the given scope and opens the call
 * with the room's id and title, using "Call" when the title is null. Any exception shows an error
 * message and clears busyState instead.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.VideoRoomDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Joins a room and opens the call. */
internal class JoinCallAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val bearer: String,
    private val room: VideoRoomDto,
    private val onEnterCall: (Int, String) -> Unit,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        busyState.value = true
        scope.launch {
            try {
                Api.service.joinRoom(bearer, room.id)
                // Busy is cleared before the call screen opens.
                busyState.value = false
                onEnterCall(room.id, room.title ?: "Call")
            } catch (e: Exception) {
                errorState.value = "Couldn't join that call."
                busyState.value = false
            }
        }
    }
}
