/*
 * Binds a post, scope, bearer and posts state, so a reaction type alone is enough to call react.
 */
package com.ralmeria.social.ui

private class ProfileReactionHandler(
  private val post: com.ralmeria.social.data.PostDto,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val bearer: String?,
  private val postsState: androidx.compose.runtime.MutableState<List<com.ralmeria.social.data.PostDto>>,
) : ((String) -> Unit) {
  override fun invoke(type: String) {
    react(scope, bearer, postsState, post, type)
  }
}
