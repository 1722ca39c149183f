/*
 * Describes one content service as a content-drawer item: its icons, share and like capabilities,
 * tablet login page sizes, metering settings and many call-to-action and state texts. Most text
 * fields hold lookup keys rather than final text. Each such accessor hands its key to
 * FlipboardManager.requireInstance().getOverride and returns the result, so every call goes
 * through the manager instance. The accessors that take an entitled flag first pick either the
 * base field or its NoSub counterpart. getName and getIcon fall back through several fields, and
 * isFolder always reports true.
 */
package flipboard.model;

import app.android.util.CommonUtils;

import flipboard.service.FlipboardManager;

import java.util.List;

public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    /**
     * Shared default for all four tablet login page dimensions below, so each starts at 500 until
     * a value is assigned.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    /**
     * Starts as true, unlike most booleans here, which start false. supportsLike, supportsUnlike
     * and showSignIn likewise start as true.
     */
    public boolean canRead = true;
    public boolean canShare;
    /**
     * Marked transient, so Java serialization and Gson with default settings skip it. Nothing in
     * this class sets it.
     */
    public transient boolean fromServer;
    public List<String> contentDomainURLs;
    /**
     * Fields ending in Key are not shown as they stand. The same-named accessor without the suffix
     * passes the key to getOverride; for example, pluralShareItemStringKey is read by
     * pluralShareItemString().
     */
    public String displayNameKey;
    public String singularGenericItemStringKey;
    public String pluralGenericItemStringKey;
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public String shareItemPlaceholderStringKey;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String pastTenseShareAlertTitleKey;
    public String pastTenseLikeAlertTitleKey;
    /**
     * Literal name that displayName() prefers over the displayNameKey lookup whenever it is
     * non-null.
     */
    public String displayName;
    /**
     * Only the seven plain sized icon fields take part in the getIcon fallback, from 128 down to
     * 16. icon64OpaqueURL and iconAttributionGrayURL are not consulted there.
     */
    public String icon128URL;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64OpaqueURL;
    public String icon64URL;
    public String icon96URL;
    public String iconAttributionGrayURL;
    public String id;

    /**
     * True, if the service is subscription service.
     */
    public boolean isSubscriptionService;

    public String authenticationEndPoint;
    public String authenticationMode;

    public boolean supportsShareTargets;
    public boolean defaultShareTextEnabled;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;
    public boolean supportsUnreadCounts;
    public String tocServiceTileColor;
    public String shareActionType;
    public String likeActionType;
    public String subsectionMethodName;
    public String authenticationUserNameKey;
    public String tocSignInTextKey;
    public String shareIconStyle;
    public String likeIconStyle;
    public boolean supportsMultipleSelectedShareTargets;
    /**
     * Initialized from DEFAULT_LOGIN_WINDOW_SIZE, so a service that never supplies these values
     * gets a 500 by 500 login page in both orientations.
     */
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public String subscribeWebLink;
    public boolean hideLikesInSocialCard;
    public boolean newestCommentsFirst;
    public boolean showSignIn = true;
    public String verifiedImageURL;

    public List<String> whitelistedDeviceNames;

    public Image meteringPartnerLogo;
    public boolean meteringShowRoadblockViewsEverywhere;
    /**
     * Default roadblock background, used as it stands unless another value is assigned.
     */
    public String meteringRoadblockBackgroundUrl = "https://cdn.example/assets/partner/roadblock.jpg";
    /**
     * Metering defaults start at unit "day", 1 unit per session, at most 3 articles per session
     * and a minimum of 0 read articles.
     */
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public int minimumReadArticlesBeforeMeteringShown = 0;
    /**
     * 30 * 24 * 60 * 60 evaluates to 2,592,000, the number of seconds in 30 days. The product fits
     * easily in an int, and the long type leaves room for larger assigned values.
     */
    public long meteringReadArticleExpirationTime = 30 * 24 * 60 * 60;
    /**
     * Has no separate Key field or NoSub partner. callToActionSubscribePrompt() passes this
     * field's value itself to getOverride as the lookup key.
     */
    public String callToActionSubscribePrompt;
    /**
     * From here on most prompts come in pairs: a base field and one ending in NoSub. The matching
     * accessor returns the base field's lookup when its entitled flag is true and the NoSub one's
     * otherwise.
     */
    public String callToActionLeadPromptSubscribe;
    public String callToActionLeadPromptSubscribeBoldSubstring;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;
    public String callToActionSubscribePromptForTabletAuthenticated;
    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;
    public String callToActionSubscribePromptForTabletNonAuthenticated;
    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneAuthenticated;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;
    public String callToActionLeadPromptSignIn;
    public String callToActionLeadPromptSignInBoldSubstring;
    public String callToActionLeadPromptSignInNoSub;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;
    public String callToActionLeadPromptUpgrade;
    public String callToActionLeadPromptUpgradeBoldSubstring;
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;
    public String callToActionUpgradePromptForTablet;
    public String callToActionUpgradePromptForTabletNoSub;
    public String callToActionUpgradePromptForSmartphone;
    public String callToActionUpgradePromptForSmartphoneNoSub;
    public String callToActionButtonTitleForNonAuthenticated;
    public String callToActionButtonTitleForNonAuthenticatedNoSub;
    public String callToActionButtonTitleForNonSubscriber;
    public String callToActionButtonTitleForNonSubscriberNoSub;
    /**
     * The four button link fields are returned directly by their accessors, with no getOverride
     * lookup.
     */
    public String callToActionButtonLinkForNonAuthenticated;
    public String callToActionButtonLinkForNonAuthenticatedNoSub;
    public String callToActionButtonLinkForNonSubscriber;
    public String callToActionButtonLinkForNonSubscriberNoSub;
    /**
     * The HTML state fields use the same base and NoSub pairing. stateNonAuthenticatedHTML has no
     * NoSub partner and is read by no accessor in this class.
     */
    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;
    public String stateNonAuthenticatedHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedTabletNoSubHTML;
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    /**
     * Returns clone() cast to ConfigService. If clone throws CloneNotSupportedException the method
     * returns null, so callers must handle a null result.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Item type 5, set beside 3 for ConfigFolder and 4 for ConfigSection.
     */
    @Override
    public int getItemType() {
        return 5;
    }

    /**
     * Picks the first available of three names: the title field, then displayName(), then id
     * passed through CommonUtils.capitalize. For example, with title null, displayName null and
     * displayNameKey resolving to null, the result comes from id.
     */
    @Override
    public String getName() {
        if (title != null) {
            return title;
        }

        // displayName() checks the displayName field before looking up displayNameKey, so this one
        // call covers two of the fallbacks.
        final String name = displayName();
        if (name == null) {
            return CommonUtils.capitalize(id);
        }
        return name;
    }

    /**
     * Returns the base icon field when it is set, otherwise the largest non-null sized icon URL.
     * With only icon32URL and icon16URL set it returns icon32URL, and with none set it returns
     * null.
     */
    @Override
    public String getIcon() {
        String iconURL = super.getIcon();
        if (iconURL != null) {
            return iconURL;
        }

        if (icon128URL != null) {
            return icon128URL;
        }
        if (icon96URL != null) {
            return icon96URL;
        }
        if (icon64URL != null) {
            return icon64URL;
        }
        if (icon48URL != null) {
            return icon48URL;
        }
        if (icon32URL != null) {
            return icon32URL;
        }
        if (icon24URL != null) {
            return icon24URL;
        }
        if (icon16URL != null) {
            return icon16URL;
        }
        return null;
    }

    /**
     * Falls back to a fixed badge URL only when verifiedImageURL is null; any non-null value is
     * returned as it stands.
     */
    public String getVerifiedImageURLOrDefault() {
        // Twitter's verified profile badge.
        return verifiedImageURL == null ? "https://cdn.example/serviceIcons/twitter-verified-small.png" : verifiedImageURL;
    }

    /**
     * Always true, replacing the base rule that derives folder status from getChildren(). This
     * class does not override getChildren, so that method still returns null here.
     */
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Prefers the literal displayName field, and asks getOverride for displayNameKey only when
     * that field is null.
     */
    public String displayName() {
        if (displayName != null) {
            return displayName;
        }

        return FlipboardManager.requireInstance().getOverride(displayNameKey);
    }

    /**
     * Each accessor from here to tocSignInText() takes no arguments and returns getOverride
     * applied to its matching Key field.
     */
    public String singularGenericItemString() {
        return FlipboardManager.requireInstance().getOverride(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.requireInstance().getOverride(pluralGenericItemStringKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.requireInstance().getOverride(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.requireInstance().getOverride(pluralShareItemStringKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.requireInstance().getOverride(pluralShareTargetDisplayNameKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.requireInstance().getOverride(shareItemPlaceholderStringKey);
    }

    public String primaryShareButtonTitle() {
        return FlipboardManager.requireInstance().getOverride(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.requireInstance().getOverride(secondaryShareButtonTitleKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.requireInstance().getOverride(pastTenseShareAlertTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.requireInstance().getOverride(pastTenseLikeAlertTitleKey);
    }

    public String tocSignInText() {
        return FlipboardManager.requireInstance().getOverride(tocSignInTextKey);
    }

    /**
     * Uses the field's own value as the lookup key, because this prompt has no separate Key field.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.requireInstance().getOverride(callToActionSubscribePrompt);
    }

    /**
     * A true entitled flag selects callToActionUpgradePromptForTablet and false selects its NoSub
     * variant; the chosen value then goes to getOverride. The flag-taking accessors below follow
     * the same pattern, except for the two button link methods.
     */
    public String callToActionUpgradePromptForTablet(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(entitled ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(entitled ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSignIn(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    public String callToActionLeadPromptSignInBoldSubstring(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(entitled ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Returns the chosen link field directly. Unlike the neighbouring text accessors, this method
     * makes no getOverride lookup.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean entitled) {
        return entitled ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    /**
     * Same direct selection as the method above, for the non-subscriber link pair.
     */
    public String callToActionButtonLinkForNonSubscriber(boolean entitled) {
        return entitled ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    /**
     * Despite NonEntitled in its name, the entitled flag still chooses between the base and NoSub
     * HTML fields, as in the other paired accessors.
     */
    public String stateAuthenticatedNonEntitledTabletHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(entitled ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateNonAuthenticatedTabletHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean entitled) {
        return FlipboardManager.requireInstance().getOverride(
                entitled ?
                        stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }
}
