/*
 * Response wrapper holding the list of admin post rows.
 */
package com.ralmeria.social.data

data class AdminPostsResponse(val posts: List<AdminPostDto>)
