/*
 * Maps an index to its item's content type, which may be null.
 */
package com.ralmeria.social.ui

class ItemContentTypeProvider(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {

  override fun invoke(i: Int): Any? = contentType(items[i])
}
