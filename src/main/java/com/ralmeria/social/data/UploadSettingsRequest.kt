/*
 * Request body with one integer upload_max_mb field, named in snake_case.
 */
package com.ralmeria.social.data

data class UploadSettingsRequest(val upload_max_mb: Int)
