/*
 * Binds a post to the screen's react, so a reaction type alone is enough to call it.
 */
package com.ralmeria.social.ui

private class ProfileReactionHandler(
  private val post: com.ralmeria.social.data.PostDto,
  private val react: (com.ralmeria.social.data.PostDto, String) -> Unit,
) : ((String) -> Unit) {
  override fun invoke(type: String) {
    react(post, type)
  }
}
