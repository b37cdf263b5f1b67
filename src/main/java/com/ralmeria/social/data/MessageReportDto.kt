/*
 * Describes a report filed against a message, linking the report id and messageId with names, a
 * reason and a time.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

/**
 * Every text field here may be null.
 */
data class MessageReportDto(
    val id: Int,
    @SerializedName("message_id") val messageId: Int,
    @SerializedName("message_body") val messageBody: String?,
    val sender: String?,
    val reporter: String?,
    val reason: String?,
    @SerializedName("created_at") val createdAt: String?
)
