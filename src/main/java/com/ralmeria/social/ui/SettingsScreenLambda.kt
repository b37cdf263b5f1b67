/*
 * Binds the settings screen's text, callbacks and single-line flag into the content lambda that
 * calls settingsScreenContent with them.
 */
package com.ralmeria.social.ui

import androidx.compose.runtime.Composable

internal fun settingsScreenLambda(text: String, onBack: () -> Unit, onSave: () -> Unit, onValueChange: (String) -> Unit, singleLine: Boolean): @Composable () -> Unit = {
    settingsScreenContent(text, onBack, onSave, onValueChange, singleLine)
}
