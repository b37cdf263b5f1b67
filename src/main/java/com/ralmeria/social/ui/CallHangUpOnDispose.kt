/*
 * Hangs up the call held in shared state when the owning effect is disposed.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ralmeria.social.call.WebRtcCall

internal class CallHangUpOnDispose(private val call: MutableState<WebRtcCall?>) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so a null value means nothing is hung up.
        call.value?.hangUp()
    }
}
