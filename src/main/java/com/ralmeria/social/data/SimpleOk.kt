/*
 * Generic reply with a success flag that defaults to true and an optional ended flag.
 */
package com.ralmeria.social.data

data class SimpleOk(val ok: Boolean = true, val ended: Boolean? = null)
