/*
 * The small pieces AlbumsScreen and its create dialog are built from: the top bar title, the back
 * and add icons, one clickable album row, the dialog's texts, the person chips that toggle ids in
 * the caller's selection, and createAlbumRequest, which posts the name and chosen ids and hands
 * the new album's id and name to onCreated.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmeria.social.data.AlbumSummaryDto
import com.ralmeria.social.data.Api
import com.ralmeria.social.data.CreateAlbumRequest
import com.ralmeria.social.data.PersonDto

@Composable
internal fun AlbumsTopBarTitle() = Text("Albums")

@Composable
internal fun BackNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

@Composable
internal fun AddIcon() = Icon(Icons.Default.Add, contentDescription = "New album")

// One album row; a missing name opens the album with an empty title.
@Composable
internal fun AlbumItem(album: AlbumSummaryDto, onOpenAlbum: (Int, String) -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clickable { onOpenAlbum(album.id, album.name.orEmpty()) }
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(album.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
        Text("${album.photosCount} photos", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun CancelText() = Text("Cancel")

@Composable
internal fun AlertTitle() = Text("New album")

@Composable
internal fun NameLabel() = Text("Album name")

// A chip per person; tapping one adds its id to the selection or takes it out.
@Composable
internal fun PersonChips(people: List<PersonDto>, selected: MutableState<Set<Int>>) {
    people.forEach { p ->
        val isSel = p.id in selected.value
        FilterChip(
            selected = isSel,
            onClick = { selected.value = if (isSel) selected.value - p.id else selected.value + p.id },
            label = { Text(p.name.orEmpty()) }
        )
    }
}

// Creates the album; on failure the dialog stays open, and busy always ends.
internal suspend fun createAlbumRequest(
    bearer: String,
    onCreated: (Int, String) -> Unit,
    name: MutableState<String>,
    selected: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
) {
    try {
        val resp = Api.service.createAlbum(bearer, CreateAlbumRequest(name.value.trim(), selected.value.toList()))
        onCreated(resp.id, resp.name.orEmpty())
    } catch (e: Exception) {
    } finally {
        busy.value = false
    }
}
