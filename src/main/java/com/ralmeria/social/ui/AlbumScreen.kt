/*
 * Shows one album's photos in a three-column grid and lets the user add a photo picked from the
 * device. AlbumScreen fetches the album through the Api service whenever albumId is set or
 * changes. It keeps the photo list and the loading and uploading flags in remembered Compose
 * state. The picker callback sends the chosen image as a multipart upload and appends the returned
 * photo to the list. The body then shows a spinner, an empty message or the grid, depending on that
 * state.
 */
package com.ralmeria.social.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmeria.social.data.AlbumPhotoDto
import com.ralmeria.social.data.Api
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumScreen(
    token: String,
    albumId: Int,
    albumName: String,
    onBack: () -> Unit,
) {
    // Every request in this screen sends this value as its authorization argument.
    val auth = "Bearer $token"
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    var photos by remember { mutableStateOf<List<AlbumPhotoDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var uploading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Replaces the whole list with the server's photos. Clearing loading in finally ends the
    // spinner whether the request succeeds or throws.
    suspend fun load() {
        try {
            photos = Api.service.album(auth, albumId).photos
        } catch (e: Exception) {
            // A failed load leaves the current list and shows the error in place of the empty state.
            error = "Couldn't load this album."
        } finally {
            loading = false
        }
    }

    // Keyed on albumId, so the fetch runs on first composition and again only when albumId
    // changes, not on every recomposition.
    LaunchedEffect(albumId) {
        load()
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the button label changes at once and further taps
        // are ignored until finally clears it.
        uploading = true
        scope.launch {
            try {
                // Reads the whole image into memory. If openInputStream returns null, bytes is
                // null and the upload is skipped, while finally still resets uploading.
                val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    val body = RequestBody.create("image/*".toMediaTypeOrNull(), bytes)
                    // The form field is always named "image" and the filename is always
                    // "photo.jpg", whatever kind of image was picked.
                    val part = MultipartBody.Part.createFormData("image", "photo.jpg", body)
                    val photo = Api.service.addAlbumPhoto(auth, albumId, RequestBody.create("text/plain".toMediaTypeOrNull(), ""), part).photo
                    // Appends locally instead of reloading, so the new photo appears without
                    // another album request, with the photo the server returned.
                    photos = photos + photo
                }
            } catch (e: Exception) {
                // A failed upload leaves the album as it was.
            } finally {
                uploading = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(albumName) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { if (!uploading) picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                icon = { Icon(Icons.Default.Add, "Upload photo") },
                text = { Text(if (uploading) "Uploading…" else "Upload") },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Loading is checked first, so an empty list during the first fetch shows the spinner
            // rather than the empty message.
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (error != null && photos.isEmpty()) {
                Text(error ?: "", Modifier.align(Alignment.Center))
            } else if (photos.isEmpty()) {
                Text(
                    "No photos yet. Add the first.",
                    Modifier.align(Alignment.Center),
                )
            } else {
                // Each cell's width comes from the three fixed columns, and its height is fixed at
                // 120dp, with Crop filling that box.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    items(photos) { photo ->
                        AsyncImage(
                            model = photo.url,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .padding(2.dp)
                                .height(120.dp),
                        )
                    }
                }
            }
        }
    }
}
