/*
 * Names the two discover tabs, For You and Friends, each with its display label.
 */
package com.ralmeria.social.ui

internal enum class DiscoverTab(val label: String) {
    FOR_YOU("For You"), FRIENDS("Friends")
}
