/*
 * Defines a sealed, closed set of overlay variants, so a `when` over them can be exhaustive. Most
 * variants carry an id with a name or title, parameterless ones are singletons, and Comments
 * carries a whole PostDto.
 */
package com.ralmeria.social

import com.ralmeria.social.data.PostDto

sealed interface Overlay {
    data class Chat(val id: Int, val name: String) : Overlay
    data class GroupChat(val id: Int, val name: String) : Overlay
    data class Story(val userId: Int, val name: String) : Overlay
    data class Call(val id: Int, val title: String) : Overlay
    data class LiveView(val id: Int, val user: String) : Overlay
    data class Profile(val userId: Int, val name: String) : Overlay
    data class Event(val id: Int) : Overlay
    /**
     * Data objects give parameterless variants readable toString output and singleton equality.
     */
    data object Events : Overlay
    data object Groups : Overlay
    data object Albums : Overlay
    data object People : Overlay
    data object Settings : Overlay
    data object Live : Overlay
    data object Discover : Overlay
    data class Album(val id: Int, val name: String) : Overlay
    data class Comments(val post: PostDto) : Overlay
}
