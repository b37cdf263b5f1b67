/*
 * Binds the settings screen's text, callbacks and flags, then forwards them with the Composer and
 * Int it is invoked with to settingsScreenContent.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.Composer

private class SettingsScreenLambda(private val text: String, private val onBack: () -> Unit, private val onSave: () -> Unit, private val onValueChange: (String) -> Unit, private val flags: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        settingsScreenContent(text, onBack, onSave, onValueChange, flags, p1, p2)
    }
}
