/*
 * Builds request URLs for the Flap web API and runs each call as a FlapTask off the calling
 * thread. A public method creates a task, stores its inputs in the task's fields and calls start,
 * which runs perform on an RxJava I/O thread. perform gets its URL from buildUrl, whose query
 * carries the device and user parameters followed by key/value pairs from appendParams. It then
 * runs the OkHttp call synchronously, parses the JSON body and reports to a callback on that same
 * background thread. Login tasks move the query into a POST form body, and FlapRequestTask retries
 * 5xx answers with a doubling pause.
 */
package flipboard.service;

import android.content.Context;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import app.android.util.WebUtils;

import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;

import app.hash.ExperimentsStore;
import ki.NglExperiment;
import app.ads2.FlipLog;
import app.ads2.ShareUtils;
import app.di.LocaleOverride;
import json.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FlapClient {
    /**
     * Set once in the constructor from the manager's device type; nothing in this class reads it
     * afterwards.
     */
    public final String userAgent;
    /**
     * Context used to look up the user agent for requests.
     */
    final Context context;

    /**
     * Read at construction from BaseUrlOverride and put in front of every path by buildUrl and
     * getUrl, so a later change to the override does not reach an existing client.
     */
    private String baseUrl;

    /**
     * Looked up when the object is constructed, so the FlipboardManager instance must already
     * exist before a FlapClient is created; buildUrl and buildAuthenticatedUrl read udid and tuuid
     * from it.
     */
    private final FlipboardManager appState = FlipboardManager.requireInstance();
    public static final FlipLog log = FlipLog.get2("flap");
    /**
     * Appends "&key=value" pairs from a flat argument list to a URL that already has a '?' query,
     * and returns the whole string. Arguments come in key, value order, and a Boolean in key
     * position acts as a guard on the pair after it. Example: ("key","title",
     * false,"key","description", "value",x) gives "&key=title&value=x". Keys are appended as
     * given, so callers must encode them; values are URL-encoded here.
     */
    private String appendParams(StringBuilder builder, Object... parameters) {
        // The index moves inside the body: one step for the key, one for the value, and one more
        // when a guard Boolean comes first.
        for (int i = 0; i < parameters.length; ) {
            Object key = parameters[i++];
            // A Boolean in key position is a guard, not a key. The code assumes a real key is
            // never a Boolean.
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // A false guard skips both the key and the value after it, so the pair is left
                    // out of the URL completely.
                    i += 2;
                    continue;
                }
                // A true guard is used up, and the element after it becomes the real key.
                key = parameters[i++];
            }
            Object value = parameters[i++];
            // A null value drops its key as well. Optional parameters such as pageKey or scope
            // therefore vanish when unset instead of showing up as "key=null".
            if (value == null) {
                continue;
            }
            // Arrays and Lists repeat the key once per element, e.g. key "oid" with [a, b] gives
            // "&oid=a&oid=b". An empty collection adds nothing.
            if (value instanceof Object[]) {
                for (Object v : (Object[]) value) {
                    builder.append("&");
                    builder.append(key);
                    builder.append('=');
                    builder.append(WebUtils.urlEncodeQuietly(v.toString()));
                }
            } else if (value instanceof List<?>) {
                for (Object v : (List<?>) value) {
                    builder.append("&");
                    builder.append(key);
                    builder.append('=');
                    builder.append(WebUtils.urlEncodeQuietly(v.toString()));
                }
            } else {
                builder.append("&");
                builder.append(key);
                builder.append('=');
                builder.append(WebUtils.urlEncodeQuietly(value.toString()));
            }
        }
        // The returned string holds everything the builder collected, including the base URL and
        // the fixed query that buildUrl wrote earlier.
        return builder.toString();
    }

    /**
     * Takes baseUrl and userAgent from global state at this point, so both stay fixed for the life
     * of this client.
     */
    FlapClient(Context context) {
        this.context = context;
        this.userAgent = FlipboardManager.requireInstance().getDeviceType();
        this.baseUrl = BaseUrlOverride.getBaseUrl();
    }

    /**
     * Runs with the default commentary endpoint, no pageKey and no scope. The CommentaryCallback
     * is called on the background thread.
     */
    public void fetchCommentary(User2 session, List<String> itemIds, CommentaryCallback callback) {
        new CommentaryTask(session).execute(itemIds, callback);
    }

    /** Fetches the commentary on the items as seen within one scope (a section's remote id). */
    public void fetchSectionCommentary(User2 session, List<String> itemIds, String scope, CommentaryCallback callback) {
        // Sets scope before execute because execute calls start, and perform reads scope on
        // another thread.
        CommentaryTask task = new CommentaryTask(session);
        task.scope = scope;
        task.execute(itemIds, callback);
    }

    /**
     * The coverImage argument is passed on as the task's link and is sent to the server as the
     * "link" query parameter.
     */
    public CreateMagazineTask createMagazine(User2 session, String title, String description, MagazineVisibility magazineVisibility, String category, String coverImage,
        FlapCallback<Map<String, Object>> callback) {
        return new CreateMagazineTask(session).execute(title, description, magazineVisibility, category, coverImage, callback);
    }

    /**
     * Returns the started task. The outcome arrives only through the callback.
     */
    public DeleteMagazineTask deleteMagazine(User2 session, String magazineTarget, FlapCallback<Map<String, Object>> callback) {
        return new DeleteMagazineTask(session).execute(magazineTarget, callback);
    }

    /**
     * Retrieves the json file from the server without authenticating user.
     */
    public SimpleFlapRequest getJson(User2 session, String url) {
        // anonymous must be set before fetch, since fetch starts the task right away and perform
        // checks the flag on the background thread. As an anonymous request it gets no
        // Content-Type header and no ab_test form body.
        SimpleFlapRequest r = new SimpleFlapRequest(session);
        r.anonymous = true;
        return r.fetch(url);
    }

    /**
     * Copies the magazine's fields into the task, so changes made to mag after this call are not
     * sent.
     */
    public EditMagazineTask editMagazine(User2 session, Magazine mag, FlapCallback<Map<String, Object>> callback) {
        return new EditMagazineTask(session).execute(mag.magazineTarget, mag.magazineVisibility, mag.title, mag.description, mag.magazineCategory,
                mag.magazineContributorsCanInviteOthers, callback);
    }

    /**
     * The service's subsectionMethodName becomes the request path; SectionListTask adds the
     * leading "/".
     */
    public void fetchSectionList(User2 session, ConfigService service, String pageKey, SectionListCallback callback) {
        new SectionListTask(session).execute(service.subsectionMethodName, pageKey, callback);
    }

    /**
     * Result has the form baseUrl + methodName + "/" + uid + "?userid=uid&udid=..." plus any extra
     * pairs. For a user with uid 42 and method "/v1/social/like" the path ends in
     * "/v1/social/like/42" and the query begins "userid=42". Every request built here carries the
     * device, version, language, locale, content-guide locale, job id and app name. Only device,
     * lang, locale and locale_cg are URL-encoded in this method.
     */
    public String buildUrl(String methodName, User2 session, Object... parameters) {
        String region = LocaleOverride.getCurrentLocale();
        String cgLocale = ContentGuideManager.getContentGuideLocale();
        String jobid = FlipboardManager.requireInstance().getSyncManager().getJobId();
        String lang = Locale.getDefault().getLanguage();
        String app = FlipboardManager.requireInstance().isBoxer() ? "briefingplus" : "flipboard";
        StringBuilder builder = new StringBuilder(128);
        builder.append(baseUrl);
        builder.append(methodName);
        builder.append("/");
        // A null session is allowed here and becomes uid 0, both in the path and in the userid
        // parameter.
        builder.append(String.valueOf(session == null ? 0 : session.uid));
        // screensize is formatted with one decimal place from the manager's screen density. app is
        // "briefingplus" when the manager reports isBoxer and "flipboard" otherwise.
        builder.append(MessageFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                String.valueOf(session == null ? 0 : session.uid), appState.getUdid(), appState.getTuuid(), FlipboardManager.requireInstance().getFlapClient().getVersion(),
                WebUtils.urlEncodeQuietly(FlipboardManager.requireInstance().getFlapClient().getDevice()), WebUtils.urlEncodeQuietly(lang), WebUtils.urlEncodeQuietly(region), FlipboardManager.requireInstance().getScreenDensity(),
                WebUtils.urlEncodeQuietly(cgLocale), app));
        // The sync manager's job id is appended without URL encoding.
        builder.append(String.format("&jobid=%s", jobid));
        // "variant=ngl" is added only while the NglExperiment is enabled, so the same call can
        // produce different URLs at different times.
        if (NglExperiment.INSTANCE.isEnabled()) {
            builder.append("&variant=ngl");
        }
        // Caller pairs go after the fixed query, so a key the caller repeats, such as "service",
        // appears twice rather than replacing the earlier one.
        return appendParams(builder, parameters);
    }

    /**
     * Chooses which suggested-follows endpoint FollowListTask calls. Each constant holds a path
     * that is passed to buildUrl as the method name.
     */
    public enum SuggestedFollowsType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public  String endpoint;

        SuggestedFollowsType(String endpoint) {
            this.endpoint = endpoint;
        }
    }


    /**
     * Always runs for the manager's current user rather than a session passed in. A blank service
     * leaves the task default of "flipboard".
     */
    public void followList(String serviceUserId, String pageKey, SuggestedFollowsType suggestedFollowsType, boolean showStaffPicks, String service, FlapCallback<Map<String, Object>> callback) {
        new FollowListTask(FlipboardManager.requireInstance().getCurrentUser()).execute(serviceUserId, pageKey, suggestedFollowsType, showStaffPicks, service, callback);
    }

    /** The address of a static file served by flap (config.json...) in the device's language and locale. */
    public String getUrl(String fileName) {
        // Unlike buildUrl, this adds no user or device parameters, and lang and locale are
        // appended without URL encoding.
        return baseUrl + "/v1/static/" + fileName + "?lang=" + Locale.getDefault().getLanguage() + "&locale=" + LocaleOverride.getCurrentLocale();
    }

    /**
     * Gives a login URL for an external service. A null entrypoint is left out by appendParams.
     */
    public String buildLoginUrl(User2 session, String service, String entrypoint) {
        return buildUrl("/v1/users/services", session, "loginService", service, "entrypoint", entrypoint);
    }

    /**
     * Same as buildLoginUrl, plus "subscribe=true" placed between loginService and entrypoint.
     */
    public String buildSubscribeLoginUrl(User2 session, String service, String entrypoint) {
        return buildUrl("/v1/users/services", session, "loginService", service, "subscribe", true, "entrypoint", entrypoint);
    }

    /**
     * Builds "method-lang-region-version" from the same values buildUrl sends. The key therefore
     * changes whenever the language, locale override or app version changes, so entries from
     * another locale are never reused.
     */
    public String buildCacheKey(String methodName) {
        String region = LocaleOverride.getCurrentLocale();
        String lang = Locale.getDefault().getLanguage();

        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append("-").append(lang).append("-").append(region).append("-");
        sb.append(FlipboardManager.requireInstance().getFlapClient().getVersion());

        return sb.toString();
    }

    /**
     * Hashes the email addresses inside the task before sending, and always uses the from-email
     * endpoint.
     */
    public void fetchSuggestedFollowsFromEmail(String serviceUserId, List<String> email, String service, FlapCallback<Map<String, Object>> callback) {
        new FollowListTask(FlipboardManager.requireInstance().getCurrentUser()).executeForEmails(serviceUserId, email, service, callback);
    }

    /**
     * Unlike buildUrl, this prepends neither baseUrl nor the uid path segment, so methodName must
     * already be a complete address. session must not be null because it is dereferenced, and
     * userid is added only when hasNoFlipboardAccount is false.
     */
    public String buildAuthenticatedUrl(String methodName, User2 session, Object... parameters) {
        StringBuilder builder = new StringBuilder(128);
        // A '?' is always added after methodName, so methodName must not carry a query of its own.
        builder.append(methodName);

        String region = LocaleOverride.getCurrentLocale();
        String lang = Locale.getDefault().getLanguage();

        builder.append(MessageFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f", appState.getUdid(), appState.getTuuid(),
                FlipboardManager.requireInstance().getFlapClient().getVersion(), WebUtils.urlEncodeQuietly(FlipboardManager.requireInstance().getFlapClient().getDevice()), WebUtils.urlEncodeQuietly(lang), WebUtils.urlEncodeQuietly(region),
                FlipboardManager.requireInstance().getScreenDensity()));

        // Accounts for which hasNoFlipboardAccount is true send only device parameters and no
        // userid.
        if (!session.hasNoFlipboardAccount()) {
            builder.append("&userid=").append(session.uid);
        }
        return builder.toString();
    }

    /**
     * Uses the commentary task with the likes endpoint and a pageKey. Item ids become repeated oid
     * parameters.
     */
    public void likeItems(User2 session, List<String> oids, String pageKey, CommentaryCallback callback) {
        new CommentaryTask(session).executeWithEndpoint(oids, "/v1/social/likes", pageKey, callback);
    }

    /**
     * Sends a request and reports the Map response from Flap to the callback.
     */
    void postRequest(FlapCallback<Map<String, Object>> callback, String url, FlapTask task) {
        // Always passes false for background parsing. The task argument is forwarded as well.
        postAndParse(callback, url, task, false);
    }

    /**
     * Sends a request and reports the Map response from Flap to the callback.
     * <p/>
     * This method assumes that the response is a JSON valid object.
     */
    void postAndParse(FlapCallback<Map<String, Object>> callback, String url, FlapTask task, boolean parseResponseInBackground) {
        // Runs synchronously on the current thread; the callers are task perform methods that
        // already run on the I/O scheduler. No body is attached, and all parameters travel in the
        // URL query.
        try {
            Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
            // Any status other than 200 goes to onError with the HTTP reason phrase, and the body
            // is not read.
            if (response.code() == 200) {
                Map response2 = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), Map.class);
                if (response2 != null) {
                    // A 200 answer still fails unless its JSON has success true; a missing flag
                    // counts as false. The server's errormessage, which may be null, is passed to
                    // onError.
                    if (CommonUtils.getBoolean(response2, "success", false)) {
                        callback.onSuccess(response2);
                    } else {
                        callback.onError(CommonUtils.getString(response2, "errormessage", null));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            log.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * A null item clears the cover; see SetMagazineCoverTask.
     */
    public void promoteItemToCover(User2 session, String magazineTarget, FeedItem item, FlapCallback<Map<String, Object>> callback) {
        new SetMagazineCoverTask(session).execute(magazineTarget, item, callback);
    }

    /**
     * An empty collection sends nothing and never calls the callback. items must not be null.
     */
    public void markItemsRead(User2 session, String sectionId, String service, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new MarkItemsTask(session).markRead(sectionId, service, items, callback);
        }
    }

    /**
     * A Callback API for Flap calls encapsulated in {@link FlapTask}s.
     *
     * @param <T> The return value.
     */
    public interface FlapCallback<T> {
        void onSuccess(T result);

        void onError(String errorMessage);
    }

    /**
     * Turns the generic FlapCallback errors into onLoginError calls, so subclasses handle every
     * failure in one place. Transport and parse errors use code 1100 with login error -1.
     */
    public static abstract class LoginCallback implements FlapCallback<UserInfo> {
        public abstract void onLoginError(int errorCode, int loginError, String errorMessage);

        @Override
        public void onError(String errorMessage) {
            // Network, HTTP and null-body failures from performLogin arrive here and get the fixed
            // code 1100.
            onLoginError(1100, -1, errorMessage);
        }

        /**
         * Called by performLogin on HTTP 418. It reports code 1100 like other errors, but with its
         * own fixed message.
         */
        public void onMaintenance() {
            onLoginError(1100, -1, "Down for maintenance");
        }
    }

    /** Requests an ad or analytics tracking url in the background, ignoring its answer. */
    public void fireTrackingUrl(User2 session, final String url) {
        // enqueue runs the call on OkHttp's dispatcher threads, so this returns at once. Failures
        // are only logged at debug level and never reported to the caller.
        Request request = FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url).build();
        FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log.debug("tracking url %s failed: %s", url, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, but the response is closed so its connection can be
                // released.
                response.close();
            }
        });
    }

    public void removeContributor(String magazineTarget, String contributorId, FlapCallback<Map<String, Object>> callback) {
        new RemoveContributorTask(FlipboardManager.requireInstance().getCurrentUser()).execute(magazineTarget, contributorId, callback);
    }

    public RemoveItemFromMagazineTask removeItemFromMagazine(User2 session, String magazineTarget, FeedItem itemToRemove, FlapCallback<Map<String, Object>> callback) {
        return new RemoveItemFromMagazineTask(session).execute(magazineTarget, itemToRemove, callback);
    }

    public void removeService(User2 session, String service, FlapCallback<Map<String, Object>> callback) {
        new RemoveServiceTask(session).execute(service, callback);
    }

    /**
     * A login task whose URL depends on the service config: the config may name its own endpoint
     * and its own username parameter.
     */
    public class ServiceLoginTask extends FlapLoginTask {
        ConfigService config;
        String username;
        String password;

        ServiceLoginTask(User2 session, ConfigService config) {
            super(session);
            this.config = config;
        }

        /**
         * Stores the credentials and callback before start, because getUrl reads them on the
         * background thread. The callback is cleared by performLogin when the call ends.
         */
        ServiceLoginTask login(String username, String password, LoginCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            this.start();
            return this;
        }

        @Override
        protected String getUrl() {
            String usernameParam = "username";
            // The configured name is URL-encoded here because appendParams appends keys without
            // encoding them.
            if (config.authenticationUserNameKey != null) {
                usernameParam = WebUtils.urlEncodeQuietly(config.authenticationUserNameKey);
            }
            // A configured endpoint replaces xauthLogin and is encoded as one path segment, and no
            // loginService parameter is sent. The credentials still go through buildUrl and are
            // later moved into the form body by performLogin.
            if (config.authenticationEndPoint != null) {
                return buildUrl("/" + WebUtils.urlEncodeQuietly(config.authenticationEndPoint), session, new Object[] { usernameParam, username, "password", password });
            } else {
                // The default endpoint names the service through loginService, taken from
                // config.id.
                return buildUrl("/v1/users/xauthLogin", session, new Object[] { usernameParam, username, "password", password, "loginService", config.id });
            }
        }
    }

    /**
     * The task has already started when it is returned.
     */
    public ServiceLoginTask serviceLogin(User2 session, ConfigService config, String username, String password, LoginCallback callback) {
        ServiceLoginTask task = new ServiceLoginTask(session, config);
        task.login(username, password, callback);
        return task;
    }

    // Base class for tasks whose response is a UserInfo login result.
    private abstract class FlapLoginTask extends FlapTask {
        /**
         * Set through setCallback before start and cleared in performLogin's finally block, so a
         * task reports only once.
         */
        LoginCallback callback;

        FlapLoginTask(User2 session) {
            super(session);
        }
        
        /**
         * Subclasses supply only the URL; the request, parsing and callback dispatch happen in
         * performLogin.
         */
        @Override
        protected void perform() {
            performLogin(getUrl());
        }

        void setCallback(LoginCallback callback) {
            this.callback = callback;
        }

        protected abstract String getUrl();

        /**
         * Example: "X/v1/users/xauthLogin/0?userid=0&...&password=p" is sent to
         * "X/v1/users/xauthLogin/0" with the form body "userid=0&...&password=p". A URL with no
         * '?' is posted to as given, with an empty body. The split happens at the first '?', and
         * the body is encoded as UTF-8.
         */
        protected void performLogin(String url) {
            // The query holds the credentials, so it is sent as the form body and only the path is logged.
            int queryStart = url.indexOf('?');
            String path = queryStart >= 0 ? url.substring(0, queryStart) : url;
            String form = queryStart >= 0 ? url.substring(queryStart + 1) : "";
            log.debug("flap: %s", path);
            try {
                // Runs synchronously on the task's background thread. callback must be set,
                // because every branch below calls it.
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(path)
                        .post(RequestBody.create(form.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"))).build()).execute();
                int code = response.code();
                if (code == 200) {
                    UserInfo userInfo = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), UserInfo.class);
                    if (userInfo == null) {
                        callback.onError("Unexpected null response from flap");
                    } else if (!userInfo.success) {
                        // A 200 answer with success false goes to onLoginError. A missing
                        // loginDetails becomes -1 and a missing message becomes "".
                        callback.onLoginError(userInfo.errorcode, userInfo.loginDetails != null ? userInfo.loginDetails.error : -1, userInfo.errormessage == null ? "" : userInfo.errormessage);
                    } else {
                        // Experiments from a successful login are stored before the callback runs,
                        // so the callback already sees them.
                        ExperimentsStore.setExperiments(userInfo.experiments);
                        // The nested userInfo is passed on when present; otherwise the outer
                        // object itself is passed.
                        callback.onSuccess(userInfo.userInfo != null ? userInfo.userInfo : userInfo);
                    }
                } else if (code == 418) {
                    callback.onMaintenance();
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Runs after every branch, including exceptions, so the task holds no reference to
                // the callback after finishing.
                callback = null;
            }
        }
    }

    /**
     * Unlike the other tasks, this one accepts a null callback: the request is still sent, and
     * nothing is reported.
     */
    private class RemoveServiceTask extends FlapTask {
        String service;
        FlapCallback<Map<String, Object>> callback;

        RemoveServiceTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            String url = buildUrl("/v1/flipboard/removeService", session, "service", service);
            log.debug("Flap removeService: %s", url);
            try {
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // The response is fetched before this check, so removal happens even without a
                // callback.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map response2 = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), Map.class);

                        if (response2 != null) {
                            if (CommonUtils.getBoolean(response2, "success", false)) {
                                callback.onSuccess(response2);
                            } else {
                                callback.onError(CommonUtils.getString(response2, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Clearing the callback here means a second perform on the same task would still
                // send the request but report nothing.
                callback = null;
            }
        }

        public RemoveServiceTask execute(String service, FlapCallback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    public void shareItem(User2 session, Section section, FeedItem item, FlapCallback<Map<String, Object>> callback) {
        new ShareItemTask(session, section, item).execute(callback);
    }

    public void likeItem(User2 session, boolean like, Section section, FeedItem item, LikeItemCallback callback) {
        new LikeItemTask(session, section, item).execute(like, callback);
    }

    /**
     * Sends a like or an unlike, depending on the flag set in execute. The section argument to the
     * constructor is not stored.
     */
    private class LikeItemTask extends FlapTask {
        final FeedItem item;
        LikeItemCallback callback;
        boolean like;

        LikeItemTask(User2 session, Section currentSection, FeedItem item) {
            super(session);
            this.item = item;
        }

        @Override
        protected void perform() {
            // The flag chooses between the "/v1/social/like" and "/v1/social/unlike" endpoints.
            final String action = like ? "like" : "unlike";

            String url = buildUrl("/v1/social/" + action, session, "oid", item.getItemActivityId());
            log.debug("flap.%s: url=%s", action, url);
            try {
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map response2 = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), Map.class);
                    if (response2 != null) {
                        // When success is false, the server's action field decides the outcome:
                        // "relogin" together with a message calls onRelogin with the named
                        // service.
                        if (CommonUtils.getBoolean(response2, "success", false)) {
                            callback.onSuccess(response2);
                        } else {
                            String userAction = CommonUtils.getString(response2, "action", null);
                            String error = CommonUtils.getString(response2, "errormessage", null);
                            if (error != null) {
                                // Any other action, or no action at all, while a message is
                                // present goes to onError.
                                if (userAction != null && userAction.equals("relogin")) {
                                    String serviceString = CommonUtils.getString(response2, "service", null);
                                    callback.onRelogin(serviceString, error);
                                } else {
                                    callback.onError(CommonUtils.getString(response2, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public LikeItemTask execute(boolean like, LikeItemCallback callback) {
            this.like = like;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    /**
     * Same empty-collection rule as markItemsRead, but no service is passed, so that parameter is
     * left out of the URL.
     */
    public void markItemsUnread(User2 session, String sectionId, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new MarkItemsTask(session).markUnread(sectionId, items, callback);
        }
    }

    // An async object that performs a single Flap API call
    public static abstract class FlapTask {
        /**
         * Set in the constructor and read by subclasses when building their URLs. It may be null
         * when the URL builder handles that case.
         */
        final User2 session;

        protected FlapTask(User2 session) {
            this(session, false);
        }

        /**
         * Runs perform once on RxJava's I/O scheduler, so it returns before the request is made.
         * Subclasses set all their fields before calling this, because perform reads them on the
         * other thread.
         */
        public void start() {
            io.reactivex.rxjava3.core.Observable.just(this).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new rx.ObserverAdapter<FlapTask>() {
                @Override
                public void onNext(FlapTask t) {
                    FlapTask.this.perform();
                }
            });
        }

        protected abstract void perform();

        /**
         * The ui flag is accepted but not stored; only the session is kept.
         */
        protected FlapTask(User2 session, boolean ui) {
            this.session = session;
        }
    }

    /**
     * The item ids go into a POST body, while section and service stay in the URL query. The
     * action field chooses the read or unread endpoint.
     */
    private class MarkItemsTask extends FlapTask {
        String sectionId;
        String action;
        String service;
        Collection<FeedItem> items;
        FlapCallback<Map<String, Object>> callback;

        MarkItemsTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            // For markUnread, service stays null and appendParams leaves it out.
            String url = buildUrl("/v1/social/" + action, session, "sectionid", sectionId, "service", service);
            // Builds "oid=a&oid=b" with no leading '&', because this string is the whole form body
            // rather than an addition to a query.
            StringBuilder builder = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    if (builder.length() > 0) {
                        builder.append("&");
                    }
                    builder.append("oid=");
                    builder.append(WebUtils.urlEncodeQuietly(item.getId()));
                }
            }
            final String params = builder.toString();
            log.debug("flap.%s: url=%s?%s", action, url, params);
            try {
                // A POST is used, so a long list of item ids does not make the URL longer.
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .post(RequestBody.create(params.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"))).build()).execute();

                if (response.code() == 200) {
                    Map response2 = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), Map.class);
                    if (response2 != null) {
                        if (CommonUtils.getBoolean(response2, "success", false)) {
                            callback.onSuccess(response2);
                        } else {
                            callback.onError(CommonUtils.getString(response2, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Only the exception message goes to the callback here, and the exception is not
                // logged.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }

        /**
         * Sets every field that perform reads before start. These are the only two entry points
         * into this task.
         */
        public void markRead(String sectionId, String service, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        /**
         * Leaves service unset, so the request carries no service parameter.
         */
        public void markUnread(String sectionId, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.start();
        }
    }

    public interface CommentaryCallback extends FlapCallback<CommentaryResult> {
    }

    /**
     * Fetches commentary or likes for a list of item ids, depending on endpoint. The parsed
     * CommentaryResult is handed to the callback without a success check.
     */
    private class CommentaryTask extends FlapTask {
        List<String> itemIds;
        CommentaryCallback callback;
        /**
         * The default matches what execute sets; executeWithEndpoint can replace it, for example
         * with the likes endpoint.
         */
        private String endpoint = "/v1/social/commentary";
        private String pageKey;
        private String scope;

        CommentaryTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            // itemIds is a List, so it becomes one oid pair per id. A null pageKey or scope is
            // left out of the URL.
            String url = buildUrl(endpoint, session, "oid", itemIds, "pageKey", pageKey, "scope", scope);
            log.debug("flap.commentary: url=%s", url);
            try {
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    CommentaryResult fullResponse = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), CommentaryResult.class);
                    callback.onSuccess(fullResponse);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        /**
         * Resets the endpoint to commentary and clears pageKey, but does not touch scope, which
         * fetchSectionCommentary may have set.
         */
        public CommentaryTask execute(List<String> itemIds, CommentaryCallback callback) {
            return executeWithEndpoint(itemIds, "/v1/social/commentary", null, callback);
        }

        /**
         * Every field must be set here, before start, because perform reads them on the I/O
         * thread.
         */
        public CommentaryTask executeWithEndpoint(List<String> itemIds, String endpoint, String pageKey, CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            super.start();
            return this;
        }
    }

    /**
     * Shares an item to the item's own service. The section argument is not stored.
     */
    private class ShareItemTask extends FlapTask {
        final FeedItem item;
        FlapCallback<Map<String, Object>> callback;

        ShareItemTask(User2 session, Section currentSection, FeedItem item) {
            super(session);
            this.item = item;
        }

        @Override
        protected void perform() {
            String url = buildUrl("/v1/social/share", session, "oid", item.getFeedItemSocialId(), "service", item.getService());
            log.debug("flap.share: url=%s", url);
            try {
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map response2 = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), Map.class);
                    if (response2 != null) {
                        if (CommonUtils.getBoolean(response2, "success", false)) {
                            // The share metric is logged only after the server reports success,
                            // and before the callback runs, for items that carry ad metric values.
                            AdMetricValues metrics = item.getAdMetricValues();
                            if (metrics != null) {
                                AdManager.logBasicAdMetric(metrics.getShare(), null, false, false);
                            }
                            callback.onSuccess(response2);
                        } else {
                            callback.onError(CommonUtils.getString(response2, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public ShareItemTask execute(FlapCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.start();
            return this;
        }
    }

    public interface SectionListCallback extends FlapCallback<SectionListResult> {
    }

    /**
     * Loads a page of a section list. The path comes from the service config and is prefixed with
     * "/".
     */
    private class SectionListTask extends FlapTask {
        String path;
        String pageKey;
        SectionListCallback callback;

        SectionListTask(User2 session) {
            super(session);
        }

        public SectionListTask execute(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void perform() {
            // A null pageKey is left out, which asks for the first page.
            String url = buildUrl("/" + path, session, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);
            try {
                Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    SectionListResult fullResponse = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), SectionListResult.class);
                    callback.onSuccess(fullResponse);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches an arbitrary URL as given, without buildUrl. parseResponse is false, so a 200 answer
     * is never parsed and only failures reach onFailure.
     */
    public class SimpleFlapRequest extends FlapRequestTask {
        String url;

        SimpleFlapRequest(User2 session) {
            // Passes false for parseResponse; see the class comment.
            super(session, false);
        }

        /**
         * Fields such as anonymous must be set before this call, since it starts the task at once.
         */
        public SimpleFlapRequest fetch(String url) {
            this.url = url;
            super.start();
            return this;
        }

        @Override
        protected String getUrl() {
            return url;
        }
    }

    /**
     * A request with up to three attempts on 5xx answers and optional JSON parsing into a
     * FlintObject. Subclasses supply the URL and may override onResult and onFailure. Both hooks
     * are called on the I/O thread.
     */
    public abstract class FlapRequestTask extends FlapTask {
        /**
         * When false, the request gets a Content-Type header and, if any ab tests are stored, a
         * form body. When true, it is sent as built, with neither.
         */
        public boolean anonymous = false;
        /**
         * Fixed at construction. When false, a 200 answer ends the loop without reading the body.
         */
        private final boolean parseResponse;

        FlapRequestTask(User2 session, boolean parseResponse) {
            super(session);
            this.parseResponse = parseResponse;
        }

        protected abstract String getUrl();

        @Override
        protected void perform() {
            String url = getUrl();
            // Counts the request about to be sent. It is raised after each call, so the check "<=
            // 3" allows three requests in total.
            int retryAttempts = 1;
            // The pause before a retry; it doubles after each wait, giving 1000 ms and then 2000
            // ms.
            int sleepTime = 1000;
            boolean retry = true;
            try {
                while (retry) {
                    log.debug("URL %s", url);
                    Request.Builder requestBuilder = FlipboardManager.requireInstance().getSyncManager().newRequestBuilder().url(url);
                    // The ab_test form is attached only when tests are stored. With none, no body
                    // is set, even though the form Content-Type header is.
                    if (!anonymous) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        final String abTests = ExperimentsStore.getAbTests();
                        // Each comma-separated test becomes its own ab_test field, e.g. "a,b"
                        // gives ab_test=a and ab_test=b.
                        if (!CommonUtils.isBlank(abTests)) {
                            for (String test : abTests.split(",")) {
                                formBuilder.add("ab_test", test);
                            }
                            requestBuilder.post(formBuilder.build());
                        }
                    }

                    // The User-Agent header is set only when the context gives a non-null string
                    // for the first element of the pair.
                    String userAgentString = (String) BottomSheetUtil.getUserAgentPair(context).first;
                    if (userAgentString != null) {
                        requestBuilder.header("User-Agent", ShareUtils.buildUserAgent(userAgentString));
                    }

                    // Each retry builds a new request, so the ab tests and the User-Agent are read
                    // again on every attempt.
                    Response response = FlipboardManager.requireInstance().getSyncManager().getHttpClient().newCall(requestBuilder.build()).execute();
                    // Trace: the first call makes this 2, and a 5xx waits 1000 ms. The second
                    // makes it 3, and a 5xx waits 2000 ms. The third makes it 4, which ends the
                    // loop, and a 5xx then goes to onFailure.
                    retryAttempts++;
                    try {
                        // Only 5xx statuses are retried. A 4xx or any other code ends the loop at
                        // once.
                        if (response.code() >= 500 && response.code() < 600 && retryAttempts <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", retryAttempts, sleepTime, url);
                                Thread.sleep(sleepTime);
                                // An interrupted sleep is logged, and the loop keeps retrying.
                                sleepTime *= 2;
                            } catch (Throwable t) {
                                try {
                                    FlipLog.mainLogger.warnThrowable(t);
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            // Setting this before handling the result ends the loop whether the
                            // request succeeded or failed.
                            retry = false;
                            if (response.code() == 200) {
                                // Without parsing, a 200 answer calls neither hook.
                                if (parseResponse) {
                                    FlintObject result = JsonUtil.g(FlipboardManager.requireInstance().getSyncManager().getResponseBody(response), FlintObject.class);
                                    if (result != null) {
                                        onResult(result);
                                    } else {
                                        onFailure("Unexpected null response from " + url);
                                    }
                                }
                            } else {
                                onFailure("Unexpected response: " + response.message());
                            }
                        }
                    } finally {
                        // Closed on every pass, including retries, so a connection is not held
                        // while sleeping.
                        response.close();
                    }
                }
            } catch (Exception e) {
                log.errorThrowable(e);
                onFailure("unexpected exception: " + e);
            }
        }

        /**
         * Does nothing by default. Subclasses override it to receive the parsed object.
         */
        protected void onResult(FlintObject result) {
        }

        protected void onFailure(String errorMessage) {
        }
    }

    /**
     * Creates a magazine.
     */
    public class CreateMagazineTask extends FlapTask {
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        FlapCallback<Map<String, Object>> callback;

        @Override
        protected void perform() {
            // Null description, category or link values are left out. visibility is sent as its
            // toString text.
            String url = buildUrl("/v1/curator/createMagazine", session, "magazineVisibility", visibility, "title", title, "description", description, "magazineCategory", category, "link",
                    link);
            log.debug("flap.createMagazine: url=%s", url);
            postRequest(callback, url, this);
        }

        CreateMagazineTask(User2 session) {
            super(session);
        }

        private String link;

        /**
         * Stores every field before start, because perform reads them on the I/O thread. Here link
         * carries the cover image that createMagazine was given.
         */
        public CreateMagazineTask execute(String title, String description, MagazineVisibility magazineVisibility, String category, String link,
            FlapCallback<Map<String, Object>> callback) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, magazineVisibility);
            this.title = title;
            this.description = description;
            this.visibility = magazineVisibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            super.start();
            return this;
        }

    }

    /**
     * Edits a magazine.
     */
    class EditMagazineTask extends FlapTask {
        private String target;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        FlapCallback<Map<String, Object>> callback;
        private String category;
        private boolean contributorsCanInviteOthers;

        @Override
        protected void perform() {
            // The server receives two parallel lists, "key" and "value", matched by position:
            // visibility, title, description, contributors flag, category. The same guard sits
            // before each optional key and its value, so the lists stay aligned. With description
            // and category both null, the keys are magazineVisibility, title and
            // magazineContributorsCanInviteOthers, and the values are visibility, title and the
            // flag.
            String url = buildUrl("/v1/curator/editMagazine", session, "target", target, "key", "magazineVisibility", "key", "title", description != null, "key", "description", "key",
                    "magazineContributorsCanInviteOthers", category != null, "key", "magazineCategory", "value", visibility, "value", title, description != null, "value", description,
                    "value", contributorsCanInviteOthers, category != null, "value", category);
            log.debug("flap.editMagazine: url=%s", url);
            postRequest(callback, url, this);
        }

        EditMagazineTask(User2 session) {
            super(session);
        }

        /**
         * Stores the inputs before start, because perform reads them on the I/O thread. The
         * boolean is always sent, as "true" or "false".
         */
        public EditMagazineTask execute(String target, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInviteOthers,
            FlapCallback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInviteOthers = contributorsCanInviteOthers;
            super.start();
            return this;
        }
    }

    /**
     * Deletes a magazine.
     */
    public class DeleteMagazineTask extends FlapTask {
        private String target;
        FlapCallback<Map<String, Object>> callback;

        DeleteMagazineTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            // Only the target and the standard parameters are sent.
            String url = buildUrl("/v1/curator/destroyMagazine", session, "target", target);
            log.debug("flap.deleteMagazine: url=%s", url);
            postRequest(callback, url, this);
        }

        public DeleteMagazineTask execute(String target, FlapCallback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", target);
            this.target = target;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    public class RemoveItemFromMagazineTask extends FlapTask {
        private String target;
        private String itemId;
        private String url;
        FlapCallback<Map<String, Object>> callback;

        RemoveItemFromMagazineTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            // this.url is the item's source URL, sent as the "url" parameter. It is a different
            // value from the local url being built here.
            String url = buildUrl("/v1/social/destroy", session, "url", this.url, "oid", itemId, "target", target);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            postRequest(callback, url, this);
        }

        /**
         * Reads the item's id and source URL now, so perform does not touch the item later.
         */
        public RemoveItemFromMagazineTask execute(String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
            log.debug("Removin item %s from magazine %s", item.getTitle(), target);
            this.target = target;
            this.itemId = item.getId();
            this.url = item.getSourceURL();
            this.callback = callback;
            super.start();
            return this;
        }
    }

    /**
     * Removes one contributor from a magazine. The task runs for the manager's current user, set
     * in removeContributor.
     */
    private class RemoveContributorTask extends FlapTask {
        private String target;
        FlapCallback<Map<String, Object>> callback;
        private String contributorId;

        RemoveContributorTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            String url = buildUrl("/v1/curator/removeContributor", session, "target", target, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            postRequest(callback, url, this);
        }

        public RemoveContributorTask execute(String target, String contributorId, FlapCallback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, target);
            this.target = target;
            this.callback = callback;
            this.contributorId = contributorId;
            super.start();
            return this;
        }
    }

    private class SetMagazineCoverTask extends FlapTask {
        private String target;
        FlapCallback<Map<String, Object>> callback;
        private FeedItem item;

        SetMagazineCoverTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            String url;
            // A null item sends coverItemId with an empty value, through the same editMagazine
            // endpoint.
            if (item == null) {
                url = buildUrl("/v1/curator/editMagazine", session, "target", target, "key", "coverItemId", "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // The keys and values line up by position: coverItemId goes with the item id, and
                // imageURL goes with imageUrl. The imageUrl guard appears before both imageURL and
                // its value, so they are added or dropped together.
                url = buildUrl("/v1/curator/editMagazine", session, "target", target, "key", "coverItemId", imageUrl != null, "key", "imageURL", "value", item.getId(), imageUrl != null, "value",
                        imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            postRequest(callback, url, this);
        }

        public SetMagazineCoverTask execute(String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
            // The log line is skipped for a null item or an item without a title; the request is
            // sent in both cases.
            if (item != null && item.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", item.getTitle(), target);
            }
            this.target = target;
            this.item = item;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    /**
     * Fetches suggested accounts to follow, either by page or from hashed email addresses,
     * depending on which execute method sets it up.
     */
    private class FollowListTask extends FlapTask {
        public SuggestedFollowsType type;
        FlapCallback<Map<String, Object>> callback;
        public String serviceUserId;
        /**
         * The default, kept unless a non-blank service is passed.
         */
        public String service = "flipboard";
        public List<String> emails;
        public String pageKey;
        public boolean showStaffPicks;

        FollowListTask(User2 session) {
            super(session);
        }

        @Override
        protected void perform() {
            List<String> emailSHA1s = null;
            // Emails are lowercased and "friend" is appended before hashing, so different letter
            // cases give the same hash. A null list sends no email parameter.
            if (emails != null) {
                emailSHA1s = new ArrayList<String>();
                for (String email : emails) {
                    String emailSHA1 = CommonUtils.sha1(email.toLowerCase() + "friend");
                    emailSHA1s.add(emailSHA1);
                }
            }
            // The hash list becomes one email pair per entry. showStaffPicks is a Boolean in value
            // position, so it is always sent; for executeForEmails it is "showStaffPicks=false".
            String url = buildUrl(type.endpoint, session, "pageKey", pageKey, "service", service, "serviceUserid", serviceUserId, "email", emailSHA1s, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);
            postRequest(callback, url, this);
        }

        /**
         * Leaves emails null, so no email parameters are sent.
         */
        void execute(String serviceUserId, String pageKey, SuggestedFollowsType type, boolean showStaffPicks, String service, FlapCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.type = type;
            this.showStaffPicks = showStaffPicks;

            // A blank or null service keeps "flipboard" instead of sending an empty value.
            if (!CommonUtils.isBlank(service)) {
                this.service = service;
            }

            this.callback = callback;
            super.start();
        }

        /**
         * Leaves pageKey null and showStaffPicks false, so only the first page is asked for.
         */
        void executeForEmails(String serviceUserId, List<String> emails, String service, FlapCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            // The endpoint is fixed here, so callers cannot pair emails with the paged endpoint.
            this.type = SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL;

            if (!CommonUtils.isBlank(service)) {
                this.service = service;
            }

            this.callback = callback;
            super.start();
        }
    }
}
