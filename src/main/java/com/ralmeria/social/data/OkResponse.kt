/*
 * Carries a single ok flag that is true unless a value is given.
 */
package com.ralmeria.social.data

data class OkResponse(val ok: Boolean = true)
