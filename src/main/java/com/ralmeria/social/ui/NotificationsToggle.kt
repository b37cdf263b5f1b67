/*
 * Keeps a chosen checked value and, when invoked from a coroutine, stores it as the notifications
 * setting.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.TokenStore

internal class NotificationsToggle(private val store: TokenStore, private val checked: Boolean) {
    suspend operator fun invoke() {
        store.setNotificationsEnabled(checked)
    }
}
