/*
 * Declares for Retrofit the three Jira REST calls the bug reporter makes: a user search, issue
 * creation, and one multipart upload that attaches the diagnostic files to an issue. Every call
 * returns an RxJava stream. The upload takes the key of an issue that already exists.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The Jira REST endpoints used to search reporters, file an issue and attach the diagnostic report to it. */
interface JiraApi {

    @GET("rest/api/2/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @POST("rest/api/2/issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * Each part name embeds a filename, so Retrofit writes a disposition of name "file" plus that
     * filename. Every part therefore arrives as a field called file with its own filename. The
     * no-check token header lets Jira accept the multipart upload without its XSRF check. Retrofit
     * leaves out any part whose body is null, so missing reports are simply not attached.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("rest/api/2/issue/{issueKey}/attachments")
    fun createReport(
            @Path("issueKey") issueKey: String,
            @Part("file\"; filename=\"crash_info.json") crashInfo: RequestBody?,
            @Part("file\"; filename=\"section.json") section: RequestBody?,
            @Part("file\"; filename=\"items_on_page.json") itemsOnPage: RequestBody?,
            @Part("file\"; filename=\"user_state.json") userState: RequestBody?,
            @Part("file\"; filename=\"global_prefs.json") globalPrefs: RequestBody?,
            @Part("file\"; filename=\"user_prefs.json") userPrefs: RequestBody?,
            @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
            @Part("file\"; filename=\"request_logs.json") requestLogs: RequestBody?,
            @Part("file\"; filename=\"ad_request_logs.json") adRequestLogs: RequestBody?,
            @Part("file\"; filename=\"screenshot.png") screenshot: RequestBody?,
            @Part("file\"; filename=\"hashes.txt") hashes: RequestBody?,
            @Part("file\"; filename=\"network.json") network: RequestBody?,
            @Part("file\"; filename=\"device_settings.json") deviceSettings: RequestBody?,
            @Part("file\"; filename=\"logcat.txt") logs: RequestBody?
    ): Completable
}
