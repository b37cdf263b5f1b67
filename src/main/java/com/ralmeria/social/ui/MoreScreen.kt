/*
 * The More tab: one entry each for Groups, Albums, Events, Discover and Live, each opening its
 * screen through the callback it is given.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun MoreScreen(onGroups: () -> Unit, onAlbums: () -> Unit, onEvents: () -> Unit, onDiscover: () -> Unit, onLive: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        listOf("Groups" to onGroups, "Albums" to onAlbums, "Events" to onEvents, "Discover" to onDiscover, "Live" to onLive)
            .forEach { (label, open) ->
                ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable(onClick = open))
                HorizontalDivider()
            }
    }
}
