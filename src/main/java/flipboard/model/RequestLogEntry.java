/*
 * Records one HTTP request's url, method, timing, sizes, status and response map, and sorts URLs
 * by substring. clear resets every field to its default, so one entry can be reused.
 */
package flipboard.model;

import flipboard.service.AdConfig;

import java.util.Map;

import flipboard.model.BaseFavorites;

public class RequestLogEntry extends BaseFavorites {
    public String flJobId;
    public String url;
    public long startTimeUTC;
    public int statusCode;
    public long timeTakenMillis;
    public long postBodySizeBytes;
    public String httpMethod;
    public boolean finished;
    public long responseSizeBytes;
    public Map<String, Object> response;

    public boolean isFlipboardApiRequest() {
        return (isFlipboardApiRequest(this.url));
    }

    static public boolean isFlipboardApiRequest(String url) {
        // Needs the main domain substring and rejects the cdn, static, atlassian and bugbot
        // addresses; a null url gives false. The match is by substring anywhere in the URL, so a
        // query parameter that contains the domain also passes.
        return (url != null &&
                url.contains("newsapp.example") &&
                !url.contains("cdn.newsapp.example") &&
                !url.contains("newsapp.atlassian.example") &&
                !url.contains("https://bugbot.newsapp.example") &&
                !url.contains("newsapp.example/v1/static")
        );
    }

    static public boolean isAdApiRequest(String url) {
        String coreApiUrl = AdConfig.getDefaultBaseUrl();
        String flintApiUrl = AdConfig.getFlintBaseUrl();
        // An ad request must first pass the API check and then contain either ad base URL.
        return (isFlipboardApiRequest(url) && (
                url.contains(coreApiUrl) ||
                        url.contains(flintApiUrl)
        ));
    }

    public void clear() {
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }
}
