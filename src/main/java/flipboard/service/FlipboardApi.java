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

import jq.c_2;
import jq.e_2;
import jq.f_2;
import jq.i_2;
import jq.k_2;
import jq.l_2;
import jq.p_2;
import jq.q_2;
import jq.s_2;
import jq.t_2;
import jq.u_2;
import jq.w_2;
import jq.y_2;

import vk.m_2;

public interface FlipboardApi {

    @e_2
    @jq.o_2("v1/flipboard/connect/{uid}")
    m_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String alias, @c_2("password") String password, @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String userInventory);

    @e_2
    @jq.o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    m_2<UserInfo> connectWithSsoToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServer);

    @f_2("v1/flipboard/checkUsername/{uid}")
    m_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @e_2
    @jq.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateAccountProfile(@c_2("realName") String alias, @c_2("image") String image, @c_2("description") String notes, @c_2("username") String nickname, @c_2("generateUsername") boolean generate);

    @e_2
    @jq.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateProfilePrivacy(@c_2("privateProfile") boolean isPrivate);

    @e_2
    @jq.o_2("v1/flipboard/login/{uid}")
    m_2<UserInfo> loginWithCredentials(@c_2("username") String email, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @e_2
    @jq.o_2("v1/flipboard/loginWithToken/{uid}")
    m_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

    @e_2
    @jq.o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    m_2<UserInfo> loginWithSsoToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServer);

    @jq.o_2("v1/flipboard/loginWithMagicLink/0")
    m_2<UserInfo> loginWithMagicLink(@t_2("email") String emailAddress, @t_2("token") String token);

    /**
     * Calls logout with uid in url.
     */
    @jq.o_2("v1/flipboard/logout/{uid}")
    m_2<Object> logout();

    @jq.o_2("v1/flipboard/requestMagicLink")
    m_2<FlapObjectResult> requestMagicLink(@t_2("email") String emailAddress);

    @e_2
    @jq.o_2("v1/flipboard/changePassword/{uid}")
    m_2<FlipboardBaseResponse> changePassword(@c_2("password") String oldPassword, @c_2("newPassword") String newPassword);

    @e_2
    @jq.o_2("v1/flipboard/updateAccount/{uid}")
    m_2<UserInfo> updateAccount(@c_2("email") String emailAddress, @c_2("password") String newPassword);

    @e_2
    @jq.o_2("v1/flipboard/updateEmail/{uid}")
    m_2<FlapObjectResult<String>> updateEmail(@c_2("email") String newEmail);

    @f_2("v1/flipboard/checkEmail/{uid}")
    m_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    m_2<UserInfo> getUserInfo(@t_2("revisions") int revision);

    @f_2("v1/flipboard/customizeBoard/{uid}")
    m_2<CustomizeBoardResponse> customizeBoard(@t_2("topicId") String topicId);

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    m_2<RecommendedBoards> getRecommendedBoards();

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoards(@t_2("boardIds") String id);

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getAllBoards();

    @e_2
    @jq.o_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> addSection);

    @f_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoardFromTopic(@t_2("title") String title, @t_2("rootTopic") String rootTopic, @t_2("addSection") List<String> addSection);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardDetails(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSection, @t_2("removeSection") List<String> removeSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String addExclusion, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardRemoveSection(@t_2("boardId") String boardId, @t_2("removeSection") List<String> removeSection, @t_2("addExclusion") List<String> addExclusion, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addSectionToBoard(@t_2("boardId") String boardId, @t_2("addSection") String addSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeSectionFromBoard(@t_2("boardId") String boardId, @t_2("removeSection") String removeSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardRanking(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions, @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardMagazines(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> addMagazine, @t_2("version") int version);

    @f_2("v1/flipboard/deleteBoards/{uid}")
    m_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardId);

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    m_2<ContentGuideResponse> getSectionContentGuide(@t_2("section") String id);

    @f_2("v1/users/updateFeed/{uid}")
    m_2<op.e0_2> getFeedUpdate(@t_2("sections") String sectionId);

    /**
     * Non-streamed feed update that also flushes the server cache.
     */
    @jq.o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    m_2<FeedItemStream> refreshFeedStream(@t_2("sections") String sectionId);

    /**
     * Similar to getFeedUpdate but with page key.
     */
    @jq.o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<op.e0_2> updateFeedPaged(@t_2("sections") String sectionId, @t_2("limit") int limit, @t_2(value = "pageKey", encoded = true) String pageKey, @t_2("ngl") boolean getNgl);

    /**
     * Similar to updateFeedPaged but with coverSections
     */
    @jq.o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<op.e0_2> updateFeedFromBody(@t_2("sections") String sectionId, @t_2("wasAutoRefresh") boolean wasAutoRefresh, @t_2("limit") int limit, @t_2("coverSections") String coverSections, @t_2("ngl") boolean getNgl,
                                      @u_2 Map<String, Object> meta, @jq.a_2 op.c0_2 shortLinkWrapper);

    @e_2
    @jq.o_2("v1/userstate/removeCarouselFavorites/{uid}")
    m_2<FlapObjectResult> removeCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sectionIds);

    @e_2
    @jq.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sectionIds);

    @e_2
    @jq.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselFavoriteSection(@t_2("version") int version, @c_2("sectionId") String urlStr, @c_2("title") String title, @c_2("imageURL") String imageURL);

    @e_2
    @jq.o_2("v1/userstate/moveCarouselFavorite/{uid}")
    m_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIdex, @c_2("toIndex") int toIndex);

    @e_2
    @jq.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optInCarouselFavorites(@c_2("addSections") Iterable<String> optinSections);

    @e_2
    @jq.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> optOutSections);

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    m_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTimeNow);

    @f_2("v1/flipboard/negativePreferences/{uid}")
    m_2<FlapObjectResult> getNegativePreferences(@t_2("type") String type, @t_2("entity") String entity,
                                                        @t_2("context") String context, @t_2("ts") long tsInSeconds,
                                                        @t_2("undo") boolean undo);

    @f_2("v1/social/activity/{uid}")
    m_2<CommentaryResult> getActivity(@t_2("oid") List<String> itemIds);

    @e_2
    @jq.o_2("v1/social/compose/{uid}")
    m_2<FlapObjectResult<String>> composeSocialPost(@c_2("message") String message, @c_2("service") String service, @c_2("url") String id, @c_2("sectionid") String targetId,
                                                           @c_2("target") List<String> replyIds, @c_2("link") List<MentionLink> links);

    @e_2
    @jq.o_2("v1/social/reply/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> replyToComment(@c_2("oid") String itemId,
                                                                     @c_2("text") String message, @c_2("link") List<MentionLink> linkList, @c_2("parent") String replyId, @t_2("force") boolean force);

    @e_2
    @jq.o_2("v1/social/replyRemove/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> removeReply(@c_2("oid") String oid, @c_2("target") String replyId);

    @f_2("v1/social/comments/{uid}")
    m_2<CommentaryResult> getComments(@t_2("oid") String id);

    @jq.o_2("v1/social/imageURL/{uid}")
    m_2<FlapObjectResult<String>> getImageUrl(@t_2("width") int width, @t_2("height") int height, @t_2("reserved") String itemId, @jq.a_2 op.c0_2 postData);

    @f_2("v1/social/reserveURL/{uid}")
    m_2<FlapObjectResult<String>> reserveUrl();

    @jq.o_2("v1/social/like/{uid}")
    m_2<FlapObjectResult> likeItem(@t_2("oid") String id);

    @jq.o_2("v1/social/unlike/{uid}")
    m_2<FlapObjectResult> unlikeItem(@t_2("oid") String id);

    @f_2("v1/social/vote/{uid}")
    m_2<FlapObjectResult> voteItem(@t_2("oid") String id, @t_2("vote") String vote);

    @e_2
    @jq.o_2("v1/social/shortenURL/{uid}")
    m_2<ShortenURLResponse> shortenUrl(@c_2("url") String url, @c_2("oid") String oid);

    @e_2
    @jq.o_2("v1/social/lengthenURL/{uid}")
    m_2<LengthenURLResponse> lengthenUrl(@c_2("url") String url);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSections(@t_2("q") String q, @t_2("see_more") String option);

    @e_2
    @jq.o_2("v1/social/shortenSection/{uid}")
    m_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String urlStr, @c_2("title") String title, @c_2("imageURL") String imageURL, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String eventDataRootTopic);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSectionsCount(@t_2("q") String q, @t_2("aggregate_result_count") Integer count);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    m_2<op.e0_2> searchSectionsMedium(@t_2("q") String q, @t_2("see_more") String option);

    @f_2("v1/social/sectionSearch/{uid}")
    m_2<op.e0_2> searchSectionsSimple(@t_2("q") String q);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItem(@t_2("oid") String itemId, @t_2("section") String sectionOId, @t_2("url") String url, @t_2("type") String type, @t_2("commentid") String commentId, @t_2("fuid") String fuid);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItemDetailed(@t_2("oid") String itemId, @t_2("section") String sectionOId, @t_2("url") String url, @t_2("type") String type);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItemBySection(@t_2("section") String sectionOId, @t_2("type") String type);

    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    m_2<FlipboardBaseResponse> reportUser(@t_2("fuid") String fUid, @t_2("section") String sectionId);

    @f_2("v1/community/member/{uid}")
    m_2<CommunityListResult> getCommunityMembers(@t_2("ownerid") String ownerId);

    @f_2("v1/community/join/{uid}")
    m_2<CommunityListResult> joinCommunity(@t_2("target") String sectionId);

    @f_2("v1/community/unjoin/{uid}")
    m_2<CommunityListResult> unjoinCommunity(@t_2("target") String sectionId);

    @f_2("v1/social/registerNotification/{uid}")
    m_2<FlapObjectResult> registerNotification(@t_2("registrationId") String registrationId);

    @f_2("v1/social/unregisterNotification/{uid}")
    m_2<FlapObjectResult> unregisterNotification(@t_2("userid") String userId, @t_2("registrationId") String registrationId);

    @e_2
    @jq.o_2("v1/social/unreadCount/{uid}")
    m_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String service);

    @f_2("v1/social/blocks/{uid}")
    m_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String slug);

    @f_2("v1/social/commentary/{uid}")
    m_2<CommentaryResult> getCommentary(@t_2("oid") List<String> idList, @t_2("global") boolean global);

    @f_2("v1/social/followers/{uid}?service=flipboard")
    m_2<UserListResult> getFollowers(@t_2("serviceUserid") String fuid, @t_2("pageKey") String pageKey);

    @f_2("v1/social/follow/{uid}")
    m_2<FlapObjectResult> followUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/unfollow/{uid}")
    m_2<FlapObjectResult> unfollowUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/block/{uid}")
    m_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/unblock/{uid}")
    m_2<FlapObjectResult> unblockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/getState/{uid}?type=user")
    m_2<UserState> getUserState(@t_2("revision") Integer version);

    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @jq.o_2("v1/social/putState/{uid}?type=user")
    m_2<UserState> putUserState(@t_2("userid") long userId, @t_2("revision") Integer version, @jq.a_2 op.c0_2 map);

    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    m_2<NearbyLocationResponse> getNearbyLists(@t_2("lat") double lat, @t_2("lon") double lng);

    @f_2("v1/social/getMyThanksLists/{uid}")
    m_2<MyListResult> getMyThanksLists(@t_2("pageKey") String pageKey);

    @f_2("v1/community/members/{uid}")
    m_2<ContributorsResponse> getCommunityMembersPage(@t_2("target") String sectionId, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/community/members/{uid}?filter=experts")
    m_2<ContributorsResponse> getExpertMembers(@t_2("target") String sectionId, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/curator/magazines/{uid}")
    m_2<MagazineListResult> getMagazines(@t_2("ownerid") String fuid);

    @f_2("v1/curator/contributorMagazines/{uid}")
    m_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String fuid);

    @f_2("v1/curator/magazineContributors/{uid}")
    m_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionId);

    @f_2("v1/curator/acceptContributorInvite/{uid}")
    m_2<AcceptInviteResponse> acceptContributorInvite(@t_2("target") String sectionId, @t_2("inviteToken") String token);

    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    m_2<FlipboardBaseResponse> editMagazine(@t_2("target") String sectionId, @t_2("value") String visibility, @t_2("value") String magazineTitle, @t_2("value") String description, @t_2("value") boolean openContributor);

    @e_2
    @jq.o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    m_2<FlapObjectResult> moveMagazineAfterMagazine(@c_2("moveId") String moveId, @c_2("anchorId") String anchorId);

    @f_2("v1/packages/listPackages/{uid}")
    m_2<ListStoryboardsResponse> listPackages();

    @f_2("v1/static/{fileName}")
    gq.b_2<op.e0_2> getStaticFile(@s_2("fileName") String fileName, @i_2("If-None-Match") String etag, @i_2("If-Modified-Since") String modifiedSince, @t_2("lang") String deviceLang, @t_2("locale") String deviceLocale);

    @f_2("v1/static/{fileName}")
    m_2<gq.t_2<op.e0_2>> getStaticFileWithHeaders(@s_2("fileName") String fileName, @i_2("If-None-Match") String etag, @i_2("If-Modified-Since") String modifiedSince, @t_2("lang") String deviceLang, @t_2("locale") String deviceLocale, @u_2 Map<String, Object> headers);

    @f_2("v1/static/contentGuide.json?premium=1")
    m_2<ConfigContentGuide> getContentGuideConfig();

    @jq.o_2("v1/social/flagAd/{uid}")
    m_2<AdReportResponse> flagAd(@t_2("queryId") String adQueryId, @t_2("section") String sectionId, @t_2("type") String reportType, @t_2("needsSignedUrl") boolean needsSignedUrl, @jq.a_2 AdReportingBodyFlapWrapper placementsHashMap);

    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsersByIds(@t_2("edu_id") String... ids);

    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduInfo();

    @e_2
    @jq.o_2("v1/curator/createMagazine/{uid}")
    m_2<CreateMagazineResponse> createMagazine(@c_2("title") String magazineTitle, @c_2("description") String description, @c_2("magazineVisibility") String visibility);

    @l_2
    @p_2
    m_2<gq.t_2<op.e0_2>> uploadMultipartShare(@y_2 String share, @i_2("Cookie") Set<String> cookies, @q_2("screenshot.jpg") op.c0_2 screenshot,
                                           @q_2("ad.json") op.c0_2 ad, @q_2("metadata.json") op.c0_2 metadata);

    @jq.o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    m_2<FlapObjectResult<String>> uploadAvatarImage(@jq.a_2 op.c0_2 image);
}
