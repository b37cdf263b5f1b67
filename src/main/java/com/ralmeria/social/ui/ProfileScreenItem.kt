/*
 * Renders a profile header as a lazy-list item, showing an avatar or letter badge, the name, an
 * optional bio, follower counts and, on other users' profiles, a follow toggle. All shown values
 * come from dto; a tap on either follow button only calls onToggleFollow.
 */
package com.ralmeria.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Profile header item: avatar (or initial), name, bio, counts and follow button.
/**
 * Emits a centred column and then a full-width divider outside it, so the divider separates the
 * header from the items below.
 */
@Composable
internal fun ProfileScreenItem(dto: com.ralmeria.social.data.ProfileUserDto, onToggleFollow: () -> Unit) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null or blank avatar URL falls back to the initial badge instead of loading an image.
        if (!dto.avatarUrl.isNullOrBlank()) {
            AsyncImage(model = dto.avatarUrl, contentDescription = null, modifier = Modifier.size(84.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Box(modifier = Modifier.size(84.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
                // Shows the name's first character in upper case, so "ana" becomes "A"; a null
                // name shows "?".
                Text((dto.name ?: "?").take(1).uppercase(), style = MaterialTheme.typography.headlineMedium)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(dto.name ?: "User", style = MaterialTheme.typography.headlineSmall)
        // The bio and its 4 dp spacer are skipped together when the bio is null or blank, so no
        // extra gap is left.
        if (!dto.bio.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(dto.bio, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        Text("${dto.followersCount} followers · ${dto.followingCount} following", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // No follow control appears on the viewer's own profile.
        if (!dto.isMe) {
            Spacer(Modifier.height(12.dp))
            // Both button styles call the same onToggleFollow, so isFollowing only changes the look
            // and the label.
            if (dto.isFollowing) {
                OutlinedButton(onClick = onToggleFollow) { Text("Following") }
            } else {
                Button(onClick = onToggleFollow) { Text("Follow") }
            }
        }
    }
    HorizontalDivider()
}
