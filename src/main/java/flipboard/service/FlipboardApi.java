/*
 * Declares the app's HTTP endpoints as a Retrofit interface whose annotations build each request:
 * the path, and whether arguments go out as query parameters, form fields, multipart parts,
 * headers or a raw body. Most methods return an RxJava Observable that runs the request when
 * subscribed and emits the converted response. A few return a raw ResponseBody, a Response wrapper
 * with status and headers, or a Call the caller runs itself. Several methods share one endpoint
 * and differ only in which arguments they send.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit generates the implementation at runtime, so each request is defined by a method's
 * annotations, not its name; renaming a method changes nothing on the wire, but editing a path or
 * parameter name changes the request.
 */
public interface FlipboardApi {

    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String alias, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String userInventory);

    /**
     * Sends the same four fields as loginWithSsoToken, but to the connect endpoint rather than the
     * login one.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServer);

    /**
     * As a GET, the username is URL-encoded into the query string rather than sent in a body.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * The generate flag is sent as the text true or false, the way Retrofit turns a boolean form
     * field into a string.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfile(@Field("realName") String alias, @Field("image") String image, @Field("description") String notes, @Field("username") String nickname, @Field("generateUsername") boolean generate);

    /**
     * Posts to the same updateAccountProfile endpoint but sends only privateProfile, so none of
     * the other profile fields appear in this request.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfilePrivacy(@Field("privateProfile") boolean isPrivate);

    /**
     * forgetCurrentAccount is a boxed Boolean: passing null drops the field from the body
     * entirely, which is a different request from sending false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> loginWithCredentials(@Field("username") String email, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * loginWithToken and loginWithService post to the same endpoint; this one sends tokenType,
     * while the other sends screenName and realName instead.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithService(@Field("service") String service, @Field("access_token") String accessToken, @Field("screenName") String screenName, @Field("realName") String name);

    /**
     * Takes the same fields as loginWithService but posts them to the createWithToken endpoint.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createWithToken/{uid}")
    Observable<UserInfo> signUpWithService(@Field("service") String service, @Field("access_token") String accessToken, @Field("screenName") String screenName, @Field("realName") String name);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServer);

    /**
     * Unlike the other login calls, the path ends in a fixed 0, and email and token travel as
     * query parameters on a POST that has no body.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String emailAddress, @Query("token") String token);

    /**
     * Calls logout with uid in url.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * There is no uid segment in this path; the email address is sent in the query string.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String emailAddress);

    /**
     * The current password goes under the field name password and the new one under newPassword.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String oldPassword, @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String emailAddress, @Field("password") String newPassword);

    /**
     * The result wrapper is typed to String, so the payload is converted as text.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String newEmail);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Retrofit appends revisions after the query already in the URL; a revision of 5 gives
     * ?states=user&refreshFlipboard=true&revisions=5.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revision);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String id);

    /**
     * Hits the same path as getBoards but sends no boardIds parameter at all.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * Each element of addSection becomes its own addSection form field, so three ids give three
     * pairs and an empty list gives none.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSection);

    /**
     * Same path as createBoard, but as a GET, so title, rootTopic and each addSection element go
     * into the query string instead of a body.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardFromTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSection);

    /**
     * The updateBoard variants share one GET path and differ only in which query parameters they
     * send; each one passes a version number along with the change.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSection, @Query("removeSection") List<String> removeSection, @Query("version") int version);

    /**
     * Takes a single exclusion as a String, unlike updateBoardRemoveSection and
     * updateBoardRanking, which take lists under the same addExclusion name.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSection, @Query("addExclusion") List<String> addExclusion, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeSectionFromBoard(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    /**
     * Null lists or a null ranking are left out of the query, so one call can change exclusions,
     * the ranking, or both.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRanking(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazine, @Query("version") int version);

    /**
     * boardId is repeated once per element, so the list [a, b] gives ?boardId=a&boardId=b.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String id);

    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getFeedUpdate(@Query("sections") String sectionId);

    /**
     * Non-streamed feed update that also flushes the server cache.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> refreshFeedStream(@Query("sections") String sectionId);

    /**
     * Similar to getFeedUpdate but with page key.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedPaged(@Query("sections") String sectionId, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @Query("ngl") boolean getNgl);

    /**
     * Similar to updateFeedPaged but with coverSections
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedFromBody(@Query("sections") String sectionId, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean getNgl,
                                      @QueryMap Map<String, Object> meta, @Body RequestBody shortLinkWrapper);

    /**
     * version travels in the query string, while the section ids go into the form body as one
     * sections pair per element.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    /**
     * Posts to the same endpoint as addCarouselFavorites, but describes a single section by id,
     * title and image instead of sending a list of ids.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSection(@Query("version") int version, @Field("sectionId") String urlStr, @Field("title") String title, @Field("imageURL") String imageURL);

    /**
     * Sends two integer positions as form fields, next to the version in the query.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIdex, @Field("toIndex") int toIndex);

    @POST("v1/userstate/refreshCarouselFavorites/{uid}")
    Observable<FavoritesResponse> refreshCarouselFavorites();

    /**
     * optInCarouselFavorites and optOutCarouselFavorites post to the same optout endpoint; opting
     * in sends addSections and opting out sends removeSections, one field per element of the
     * Iterable.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optInCarouselFavorites(@Field("addSections") Iterable<String> optinSections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> optOutSections);

    /**
     * Sends localTime as a plain long in the query string, next to version.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTimeNow);

    /**
     * All five values go in the query string; undo is sent as true or false, and ts is whatever
     * long the caller passes.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> getNegativePreferences(@Query("type") String type, @Query("entity") String entity,
                                                        @Query("context") String context, @Query("ts") long tsInSeconds,
                                                        @Query("undo") boolean undo);

    /**
     * oid is repeated once per item id, so one request asks about several items.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> itemIds);

    /**
     * target and link are repeated once per list element, and each MentionLink is turned into a
     * string before it is added as a field.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composeSocialPost(@Field("message") String message, @Field("service") String service, @Field("url") String id, @Field("sectionid") String targetId,
                                                           @Field("target") List<String> replyIds, @Field("link") List<MentionLink> links);

    /**
     * Mixes form fields in the body with force in the query string of the same POST.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> replyToComment(@Field("oid") String itemId,
                                                                     @Field("text") String message, @Field("link") List<MentionLink> linkList, @Field("parent") String replyId, @Query("force") boolean force);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String replyId);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String id);

    /**
     * The RequestBody is sent as given, with its own content type, while width, height and the
     * reserved id ride in the query string.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> getImageUrl(@Query("width") int width, @Query("height") int height, @Query("reserved") String itemId, @Body RequestBody postData);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * like and unlike are bodyless POSTs that differ only in path; the item id goes in the query.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String id);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String id);

    /**
     * Unlike likeItem, voting is a GET, with the vote value passed as its own query parameter.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(@Query("oid") String id, @Query("vote") String vote);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * Carries nostream=true in the fixed query and is converted to a SearchResultStream;
     * searchSectionsMedium uses the same path without that flag and returns the raw body for the
     * caller to parse.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String q, @Query("see_more") String option);

    /**
     * The last field name contains a dot and is sent exactly as written, as event_data.rootTopic.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String urlStr, @Field("title") String title, @Field("imageURL") String imageURL, @Field("createAction") String createAction, @Field("event_data.rootTopic") String eventDataRootTopic);

    /**
     * count is a boxed Integer, so null leaves aggregate_result_count out of the query.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsCount(@Query("q") String q, @Query("aggregate_result_count") Integer count);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String q, @Query("see_more") String option);

    /**
     * Sends only q, with none of the fixed categories or nostream flags the other search variants
     * carry.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsSimple(@Query("q") String q);

    /**
     * The flagItem variants share one path; they differ only in which of oid, section, url, type,
     * commentid and fuid they send.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String itemId, @Query("section") String sectionOId, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemDetailed(@Query("oid") String itemId, @Query("section") String sectionOId, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemBySection(@Query("section") String sectionOId, @Query("type") String type);

    /**
     * The report type is fixed in the URL, so callers supply only the user and section.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fUid, @Query("section") String sectionId);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String ownerId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String sectionId);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> unjoinCommunity(@Query("target") String sectionId);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    /**
     * Unregistering also sends userid, which registering does not.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * The service parameter is filled from the argument named slug.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String slug);

    /**
     * oid repeats once per id, and global is sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> getCommentary(@Query("oid") List<String> idList, @Query("global") boolean global);

    /**
     * service is fixed to flipboard in the URL; a null pageKey is omitted, so the request carries
     * no page key.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String fuid, @Query("pageKey") String pageKey);

    /**
     * serviceUserid repeats once per id, so several users are followed in one request; a null
     * username is left out.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * A null revision is left out of the query string.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer version);

    /**
     * The static headers declare deflate encoding and form content, but neither Retrofit nor
     * OkHttp compresses a request body by itself, so the RequestBody must already hold the
     * deflated form data.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer version, @Body RequestBody map);

    /**
     * Latitude and longitude are written into the query as decimal text, after the fixed
     * pageKey=local.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(@Query("lat") double lat, @Query("lon") double lng);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembersPage(@Query("target") String sectionId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * Same path as getCommunityMembersPage, with filter=experts added by the fixed query.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String sectionId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String fuid);

    /**
     * getMagazines filters by owner, while this one filters the same kind of list by contributor.
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String fuid);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    /**
     * Sends the section and the invite token together as query parameters.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(@Query("target") String sectionId, @Query("inviteToken") String token);

    /**
     * The fixed URL holds four key entries, and Retrofit appends the four value parameters after
     * them in argument order, so the nth value pairs with the nth key: visibility, then title,
     * then description, then the invite flag as true or false. Reordering the arguments would
     * break that pairing.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String sectionId, @Query("value") String visibility, @Query("value") String magazineTitle, @Query("value") String description, @Query("value") boolean openContributor);

    /**
     * Sends the id of the magazine to move and the anchor it goes after as two form fields.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    /**
     * Returns a Call that the caller runs itself; null etag or modifiedSince values drop those
     * headers, making the request unconditional, and a 304 reply arrives as a response whose
     * body() is null.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String modifiedSince, @Query("lang") String deviceLang, @Query("locale") String deviceLocale);

    /**
     * The Response wrapper exposes the status code and response headers along with the body;
     * despite the parameter's name, the map entries are sent as query parameters, and Retrofit
     * rejects a map holding a null key or value.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String modifiedSince, @Query("lang") String deviceLang, @Query("locale") String deviceLocale, @QueryMap Map<String, Object> headers);

    /**
     * Fetches a fixed static file with premium=1, converted straight into ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    /**
     * The report object is serialized as the request body, while the query id, section, type and
     * signed-URL flag go in the query string.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String adQueryId, @Query("section") String sectionId, @Query("type") String reportType, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper placementsHashMap);

    /**
     * The leading slash resolves the path against the host root and discards any path in the base
     * URL; each varargs id becomes its own edu_id parameter.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersByIds(@Query("edu_id") String... ids);

    /**
     * Same path as getEduUsersByIds, but with no edu_id parameters.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduInfo();

    /**
     * Form-encoded POST carrying the title, description and visibility as three fields.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String magazineTitle, @Field("description") String description, @Field("magazineVisibility") String visibility);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadMultipartShare(@Url String share, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot,
                                           @Part("ad.json") RequestBody ad, @Part("metadata.json") RequestBody metadata);

    /**
     * Sends the same three parts as uploadMultipartShare to the supplied URL, but with a
     * User-Agent header instead of cookies.
     */
    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdInfo(@Url String s3Url, @Header("User-Agent") String userAgent, @Part("screenshot.jpg") RequestBody screenshot,
                                           @Part("ad.json") RequestBody ad, @Part("metadata.json") RequestBody metadata);

    /**
     * The image bytes go out as the raw body with their own content type, and type=Avatar is fixed
     * in the URL.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody image);
}
