/*
 * Pairs post reports with message reports; both lists are non-null and have no default.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class ReportsResponse(
    @SerializedName("post_reports") val postReports: List<PostReportDto>,
    @SerializedName("message_reports") val messageReports: List<MessageReportDto>,
)
