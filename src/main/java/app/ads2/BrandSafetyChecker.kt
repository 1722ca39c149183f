/*
 * Runs the check when the returned Completable is subscribed and fails it with
 * UnsafeContentException on the first unsafe item.
 */
package app.ads2

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Completable
import java.util.Locale

/**
 * Checks that the items next to an ad contain none of the ad's blocked domains or keywords.
 */
object BrandSafetyChecker {

    class UnsafeContentException(val item: FeedItem, val ad: Ad) :
        Exception("Item ${item.id} is not brand safe for ad ${ad.ad_id}")

    fun check(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable = Completable.fromAction {
        val pattern = keys.getRegexForLanguage(Locale.getDefault().language)
        for (item in items) {
            val domain = item.sourceDomain
            // Matches the blocked domain or any subdomain of it: "news.example.com" matches
            // "example.com", but "badexample.com" does not.
            val unsafeDomain = domain != null && keys.domains.any { domain == it || domain.endsWith(".$it") }
            // A pattern made of only the case-insensitive flag matches any text, so keyword
            // matching is skipped then.
            val unsafeKeyword = pattern.pattern() != "(?i)" && item.brandSafetyKeywords.any { pattern.matcher(it).find() }
            if (unsafeDomain || unsafeKeyword) {
                throw UnsafeContentException(item, ad)
            }
        }
    }
}
