/*
 * Maps an index to its item's key; out-of-range indices throw.
 */
package com.ralmeria.social.ui

class ItemKeyProvider(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {

  override fun invoke(i: Int): Any = key(items[i])
}
