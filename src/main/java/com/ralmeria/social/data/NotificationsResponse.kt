/*
 * Wraps the list of NotificationDto entries held under a notifications field.
 */
package com.ralmeria.social.data

data class NotificationsResponse(
    val notifications: List<NotificationDto>
)
