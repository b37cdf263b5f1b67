/*
 * Binds a post to onOpenComments, giving a no-argument action for it.
 */
package com.ralmeria.social.ui

private class ProfileOpenCommentsAction(
  private val onOpenComments: (com.ralmeria.social.data.PostDto) -> Unit,
  private val post: com.ralmeria.social.data.PostDto,
) : (() -> Unit) {
  override fun invoke() {
    onOpenComments(post)
  }
}
