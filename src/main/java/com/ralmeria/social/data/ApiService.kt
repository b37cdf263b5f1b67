/*
 * Declares the Retrofit contract for the server's HTTP API. Each suspend method maps to one
 * endpoint path, which is resolved against the base URL. Retrofit generates the implementation,
 * which builds the request and decodes the JSON reply into the declared response type. Every call
 * except login takes the Authorization header value as its first argument, so the caller holds the
 * credential and passes it on each request; nothing is cached here. Because methods return bodies
 * directly rather than Response wrappers, a non-2xx status is thrown as an HttpException and a
 * network failure as an IOException, both raised inside the calling coroutine.
 */
package com.ralmeria.social.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * The only call here without an Authorization header, so it can be made before any credential
     * exists; the LoginRequest is serialized to JSON by the configured converter.
     */
    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * The header string is sent verbatim as the Authorization value, so the caller must pass the
     * complete value, not just a bare token fragment it expects the interface to wrap.
     */
    @GET("api/me")
    suspend fun me(@Header("Authorization") bearer: String): MeResponse

    /**
     * Returns the raw ResponseBody, so no JSON shape is required of the reply, but a non-2xx
     * status still throws.
     */
    @POST("api/logout")
    suspend fun logout(@Header("Authorization") bearer: String): ResponseBody

    @GET("api/feed")
    suspend fun feed(@Header("Authorization") bearer: String): FeedResponse

    // Paginated feeds; the page defaults to the first one.
    @GET("api/discover/friends")
    suspend fun discoverFriends(@Header("Authorization") bearer: String, @Query("page") page: Int = 1): FeedResponse

    @GET("api/discover/for-you")
    suspend fun discoverForYou(@Header("Authorization") bearer: String, @Query("page") page: Int = 1): FeedResponse

    /**
     * For example, videosForYou(token, 3) requests GET api/videos/for-you?page=3, while omitting
     * the page sends page=1.
     */
    @GET("api/videos/for-you")
    suspend fun videosForYou(@Header("Authorization") bearer: String, @Query("page") page: Int = 1): FeedResponse

    @GET("api/albums")
    suspend fun albums(@Header("Authorization") bearer: String): AlbumsResponse

    @GET("api/events")
    suspend fun events(@Header("Authorization") bearer: String): EventsResponse

    @GET("api/conversations")
    suspend fun conversations(@Header("Authorization") bearer: String): ConversationsResponse

    /**
     * The Int id is substituted into {id}, so messages(token, 5) requests GET
     * api/conversations/5/messages.
     */
    @GET("api/conversations/{id}/messages")
    suspend fun messages(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): MessagesResponse

    @POST("api/conversations/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    /**
     * Posts to the same URL as sendMessage but as multipart/form-data, carrying a text part named
     * body (left out when null) plus the file part. The file parameter has no name in its annotation because a
     * MultipartBody.Part already carries its own form-data name. The body text is a RequestBody
     * rather than a String, so it is sent as built by the caller instead of passing through the
     * JSON converter.
     */
    @Multipart
    @POST("api/conversations/{id}/messages")
    suspend fun sendMessageMultipart(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Part("body") body: RequestBody?,
        @Part file: MultipartBody.Part,
    ): SendMessageResponse

    /**
     * Deletion is a POST to a /delete sub-path, not an HTTP DELETE; deletePost(token, 42) sends
     * POST api/posts/42/delete with an empty body.
     */
    @POST("api/posts/{id}/delete")
    suspend fun deletePost(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): OkResponse

    /**
     * Replies with the same PostResponse type as post(), so an edited post decodes exactly like a
     * freshly fetched one.
     */
    @POST("api/posts/{id}/update")
    suspend fun updatePost(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: UpdatePostRequest,
    ): PostResponse

    @POST("api/messages/{id}/delete")
    suspend fun deleteMessage(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): OkResponse

    @GET("api/groups")
    suspend fun groups(@Header("Authorization") bearer: String): GroupsResponse

    @GET("api/groups/{id}/messages")
    suspend fun groupMessages(@Header("Authorization") bearer: String, @Path("id") id: Int): GroupDetailResponse

    @POST("api/groups/{id}/messages")
    suspend fun sendGroupMessage(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SendMessageRequest,
    ): SendGroupMessageResponse

    @GET("api/posts/{id}/comments")
    suspend fun comments(@Header("Authorization") bearer: String, @Path("id") id: Int): CommentsResponse

    /**
     * Shares ReactRequest and ReactResponse with reactComment; only the path prefix, posts versus
     * comments, decides which kind of item the id refers to.
     */
    @POST("api/posts/{id}/react")
    suspend fun reactPost(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: ReactRequest,
    ): ReactResponse

    @POST("api/comments/{id}/react")
    suspend fun reactComment(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: ReactRequest,
    ): ReactResponse

    @POST("api/posts/{id}/comments")
    suspend fun addComment(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: AddCommentRequest,
    ): AddCommentResponse

    /**
     * Unlike the JSON addComment, this variant always sends a parent_id part because the parameter
     * is non-null, so the caller must supply a value for every comment sent with a file.
     */
    @Multipart
    @POST("api/posts/{id}/comments")
    suspend fun addCommentMultipart(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Part("body") body: RequestBody,
        @Part("parent_id") parentId: RequestBody,
        @Part file: MultipartBody.Part,
    ): AddCommentResponse

    @POST("api/comments/{id}/delete")
    suspend fun deleteComment(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): OkResponse

    @GET("api/albums/{id}")
    suspend fun album(@Header("Authorization") bearer: String, @Path("id") id: Int): AlbumDetailResponse

    @GET("api/posts/{id}")
    suspend fun post(@Header("Authorization") bearer: String, @Path("id") id: Int): PostResponse

    @POST("api/albums")
    suspend fun createAlbum(@Header("Authorization") bearer: String, @Body body: CreateAlbumRequest): CreateAlbumResponse

    /**
     * The caption part is mandatory here, so a photo without a caption still needs a RequestBody
     * for that part.
     */
    @Multipart
    @POST("api/albums/{id}/photos")
    suspend fun addAlbumPhoto(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Part("caption") caption: RequestBody,
        @Part file: MultipartBody.Part,
    ): AddPhotoResponse

    @POST("api/conversations")
    suspend fun startConversation(
        @Header("Authorization") bearer: String,
        @Body body: StartConversationRequest,
    ): StartConversationResponse

    @GET("api/stories")
    suspend fun stories(@Header("Authorization") bearer: String): StoriesResponse

    @GET("api/stories/{id}")
    suspend fun userStories(@Header("Authorization") bearer: String, @Path("id") id: Int): UserStoriesResponse

    /**
     * The Kotlin name userId is irrelevant to the URL; the annotation value "id" is what fills the
     * {id} placeholder.
     */
    @GET("api/users/{id}")
    suspend fun userProfile(@Header("Authorization") bearer: String, @Path("id") userId: Int): ProfileResponse

    @POST("api/users/{id}/follow")
    suspend fun toggleFollow(
        @Header("Authorization") bearer: String,
        @Path("id") userId: Int,
    ): FollowResponse

    @GET("api/people")
    suspend fun people(@Header("Authorization") bearer: String): PeopleResponse

    @POST("api/groups")
    suspend fun createGroup(@Header("Authorization") bearer: String, @Body body: CreateGroupRequest): CreateGroupResponse

    @POST("api/events")
    suspend fun createEvent(@Header("Authorization") bearer: String, @Body body: CreateEventRequest): CreateEventResponse

    @GET("api/events/{id}")
    suspend fun event(@Header("Authorization") bearer: String, @Path("id") id: Int): EventDetailResponse

    @POST("api/events/{id}/rsvp")
    suspend fun rsvpEvent(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: RsvpRequest,
    ): RsvpResponse

    @GET("api/video-rooms")
    suspend fun videoRooms(@Header("Authorization") bearer: String): VideoRoomsResponse

    @POST("api/video-rooms")
    suspend fun createRoom(@Header("Authorization") bearer: String, @Body body: CreateRoomRequest): CreateRoomResponse

    /**
     * Returns the same CreateRoomResponse type as createRoom, so a call started from a
     * conversation is handled with the same decoding as a room created directly.
     */
    @POST("api/conversations/{id}/call")
    suspend fun startCall(@Header("Authorization") bearer: String, @Path("id") id: Int): CreateRoomResponse

    @POST("api/video-rooms/{id}/join")
    suspend fun joinRoom(@Header("Authorization") bearer: String, @Path("id") id: Int): JoinRoomResponse

    @POST("api/video-rooms/{id}/leave")
    suspend fun leaveRoom(@Header("Authorization") bearer: String, @Path("id") id: Int): SimpleOk

    @POST("api/video-rooms/{id}/end")
    suspend fun endRoom(@Header("Authorization") bearer: String, @Path("id") id: Int): SimpleOk

    /**
     * Sent with no request body and returns the raw ResponseBody, so any successful reply is
     * accepted without parsing.
     */
    @POST("api/video-rooms/{id}/heartbeat")
    suspend fun heartbeat(@Header("Authorization") bearer: String, @Path("id") id: Int): ResponseBody

    @POST("api/video-rooms/{id}/signals")
    suspend fun sendSignal(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SendSignalRequest,
    ): ResponseBody

    /**
     * The cursor is a non-null Int and is always appended; liveState(token, 7, 120) requests GET
     * api/video-rooms/7/live-state?since_id=120.
     */
    @GET("api/video-rooms/{id}/live-state")
    suspend fun liveState(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Query("since_id") sinceId: Int,
    ): LiveStateResponse

    @GET("api/ice-servers")
    suspend fun iceServers(@Header("Authorization") bearer: String): IceServersResponse

    @GET("api/live")
    suspend fun liveStreams(@Header("Authorization") bearer: String): LiveListResponse

    @GET("api/live/{id}")
    suspend fun liveStream(@Header("Authorization") bearer: String, @Path("id") id: Int): LiveShowResponse

    /**
     * Uses the query name after_id, not since_id as liveState and notifications do, so the two
     * cursor styles must not be mixed up when changing callers.
     */
    @GET("api/live/{id}/messages")
    suspend fun liveMessages(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Query("after_id") afterId: Int,
    ): LiveMessagesResponse

    @POST("api/live/{id}/messages")
    suspend fun sendLiveMessage(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SendLiveMessageRequest,
    ): SendLiveMessageResponse

    /**
     * The since_id value is always sent, so a first fetch must still choose a starting number.
     */
    @GET("api/notifications")
    suspend fun notifications(
        @Header("Authorization") bearer: String,
        @Query("since_id") sinceId: Int,
    ): NotificationsResponse

    @GET("api/push/config")
    suspend fun pushConfig(@Header("Authorization") bearer: String): PushConfigResponse

    @POST("api/push/register")
    suspend fun registerPush(
        @Header("Authorization") bearer: String,
        @Body body: PushRegisterRequest,
    ): ResponseBody

    /**
     * Reuses StartConversationRequest as the body, so adding a group member sends the same JSON
     * shape as starting a conversation; addAlbumMember does the same.
     */
    @POST("api/groups/{id}/members")
    suspend fun addGroupMember(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: StartConversationRequest,
    ): OkResponse

    @POST("api/groups/{id}/leave")
    suspend fun leaveGroup(@Header("Authorization") bearer: String, @Path("id") id: Int): OkResponse

    @POST("api/albums/{id}/members")
    suspend fun addAlbumMember(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: StartConversationRequest,
    ): OkResponse

    @POST("api/albums/{id}/leave")
    suspend fun leaveAlbum(@Header("Authorization") bearer: String, @Path("id") id: Int): OkResponse

    @GET("api/admin/users")
    suspend fun adminUsers(@Header("Authorization") bearer: String): AdminUsersResponse

    /**
     * All admin mutations decode into AdminOkResponse rather than OkResponse, so changes to one
     * response type do not affect the other set of endpoints.
     */
    @POST("api/admin/users/{id}/approve")
    suspend fun adminApproveUser(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @POST("api/admin/users/{id}/reject")
    suspend fun adminRejectUser(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @POST("api/admin/users/{id}/delete")
    suspend fun adminDeleteUser(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @POST("api/admin/users/{id}/role")
    suspend fun adminSetRole(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: SetRoleRequest,
    ): AdminOkResponse

    /**
     * The GrantTokensRequest body carries the grant details, while the user is chosen only by the
     * path id.
     */
    @POST("api/admin/users/{id}/grant-tokens")
    suspend fun adminGrantTokens(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
        @Body body: GrantTokensRequest,
    ): AdminOkResponse

    @GET("api/admin/invites")
    suspend fun adminInvites(@Header("Authorization") bearer: String): InvitesResponse

    @POST("api/admin/invites/generate")
    suspend fun adminGenerateInvite(@Header("Authorization") bearer: String): GenerateInviteResponse

    @GET("api/admin/moderation/reports")
    suspend fun adminReports(@Header("Authorization") bearer: String): ReportsResponse

    @POST("api/admin/moderation/reports/{id}/dismiss")
    suspend fun adminDismissReport(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @POST("api/admin/moderation/reports/{id}/resolve")
    suspend fun adminResolveReport(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @POST("api/admin/moderation/posts/{id}/delete")
    suspend fun adminDeletePost(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): AdminOkResponse

    @GET("api/admin/moderation/posts")
    suspend fun adminModerationPosts(@Header("Authorization") bearer: String): AdminPostsResponse

    // Message moderation.
    @POST("api/admin/moderation/messages/{id}/delete")
    suspend fun adminDeleteMessage(@Header("Authorization") bearer: String, @Path("id") id: Int): AdminOkResponse

    /**
     * Message reports use their own paths under messages/reports, separate from the post report
     * endpoints above, so ids from one list do not apply to the other.
     */
    @POST("api/admin/moderation/messages/reports/{id}/resolve")
    suspend fun adminResolveMessageReport(@Header("Authorization") bearer: String, @Path("id") id: Int): AdminOkResponse

    @POST("api/admin/moderation/messages/reports/{id}/dismiss")
    suspend fun adminDismissMessageReport(@Header("Authorization") bearer: String, @Path("id") id: Int): AdminOkResponse

    @GET("api/admin/settings")
    suspend fun adminSettings(@Header("Authorization") bearer: String): AdminSettingsResponse

    @POST("api/admin/settings/uploads")
    suspend fun adminUpdateUploadSettings(
        @Header("Authorization") bearer: String,
        @Body body: UploadSettingsRequest,
    ): AdminOkResponse

    @POST("api/admin/settings/video-rooms")
    suspend fun adminUpdateVideoRoomSettings(
        @Header("Authorization") bearer: String,
        @Body body: VideoRoomSettingsRequest,
    ): AdminOkResponse

    @POST("api/admin/invites/email")
    suspend fun adminEmailInvite(
        @Header("Authorization") bearer: String,
        @Body body: EmailInviteRequest,
    ): EmailInviteResponse

    /**
     * Shares the api/posts URL with createPost; this variant sends the text as a content part next
     * to the file part in a single request.
     */
    @Multipart
    @POST("api/posts")
    suspend fun createPostMultipart(
        @Header("Authorization") bearer: String,
        @Part("content") content: RequestBody,
        @Part file: MultipartBody.Part,
    ): CreatePostResponse

    /**
     * The JSON variant for posts without a file, with CreatePostRequest serialized by the
     * converter.
     */
    @POST("api/posts")
    suspend fun createPost(
        @Header("Authorization") bearer: String,
        @Body body: CreatePostRequest,
    ): CreatePostResponse

    /**
     * Stories have only a multipart form here, so every story upload must include a file part
     * along with its caption.
     */
    @Multipart
    @POST("api/stories")
    suspend fun createStory(
        @Header("Authorization") bearer: String,
        @Part("caption") caption: RequestBody,
        @Part file: MultipartBody.Part,
    ): CreateStoryResponse
}
