/*
 * Supplies a key function that returns null for every item.
 */
package com.ralmeria.social.ui

object DefaultItemKey : (Any?) -> Any? by ({ null })
