/*
 * Wraps a list of video room entries as one response object.
 */
package com.ralmeria.social.data

data class VideoRoomsResponse(val rooms: List<VideoRoomDto>)
