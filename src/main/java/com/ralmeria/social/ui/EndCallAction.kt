/*
 * Click handler that ends a room on the server, then reloads the room list through refresh, using
 * the same state holders. While a request runs, the busy check turns repeated taps into no-ops,
 * and the finally block always clears busyState, whether ending or reloading failed.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.MutableState

import com.ralmeria.social.data.Api
import com.ralmeria.social.data.VideoRoomDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ends a room and reloads the room list. */
internal class EndCallAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val bearer: String,
    private val room: VideoRoomDto,
    private val roomsState: MutableState<List<VideoRoomDto>>,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (busyState.value) return
        busyState.value = true
        scope.launch {
            try {
                Api.service.endRoom(bearer, room.id)
                // This runs only if endRoom returned without throwing.
                refresh(bearer, roomsState, errorState, loadingState)
            } catch (e: Exception) {
                errorState.value = "Couldn't end that call."
            } finally {
                busyState.value = false
            }
        }
    }
}
