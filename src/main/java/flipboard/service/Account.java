/*
 * Holds one service account: a UserService descriptor with identity and subscription data, a Meta
 * object with the selected share targets, and the row id used by the User2 store. An account is
 * built either from a stored row through AccountReader, converting the older column-per-field
 * layout on the way, or directly from a UserService. Getters and setters pass through to the
 * descriptor, and the subscription checks interpret its subscription level per service id.
 * saveInBackground hands the whole object back to the store on the I/O runnable.
 */
package flipboard.service;

import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import java.util.List;
import java.util.Map;

import flipboard.model.BaseFavorites;
import json.JsonUtil;

/**
 * A user's account at a given service, together with its locally stored metadata.
 */
public class Account implements AccountInfo, ContentDrawerListItem {
    /**
     * Row id in the "accounts" table; it stays 0 until set by the reader constructor or
     * setAccountId.
     */
    private int accountId;

    /**
     * Most accessors dereference this directly, so it must be non-null before they are used; only
     * getImageUrl checks for null.
     */
    private UserService userService;

    /**
     * Starts as an empty Meta, so an account created without stored meta data still has one.
     */
    Meta meta = new Meta();

    private final User2 store;

    /**
     * Per-account settings kept in the metaData blob; only selectedShareTargets takes part in
     * equality.
     */
    public static class Meta extends BaseFavorites {
        public Map<String, Object> selectedShareTargets;

        /**
         * Set true when a background save is scheduled, and cleared once the store has saved the
         * account.
         */
        transient boolean modified;

        @Override
        public boolean equals(Object o) {
            if (o instanceof Meta) {
                Meta m = (Meta) o;
                // for the things we care about
                return CommonUtils.equalsNullSafe(m.selectedShareTargets, selectedShareTargets);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes only the field that equals compares, so equal Meta objects share a hash code.
            int result = 7;
            result = 79 * result + (selectedShareTargets != null ? selectedShareTargets.hashCode() : 0);
            return result;
        }
    }

    /**
     * A non-null descriptor blob marks the newer JSON layout. Otherwise the separate email, name,
     * profile, screenName, service and serviceId columns are used.
     */
    public Account(User2 store, AccountReader reader) {
        this(store, (UserService) null);
        accountId = reader.getInt("id");

        byte[] descriptorBytes = reader.getBlob("descriptor");
        boolean newFormat = descriptorBytes != null;
        if (newFormat) {
            userService = JsonUtil.fromJson(descriptorBytes, UserService.class);
        }
        // This also covers a descriptor blob that parses to null, so userService is non-null once
        // this block ends.
        if (userService == null) {
            userService = new UserService(reader.getString("email"),
                    reader.getString("name"),
                    reader.getString("profile"),
                    null,
                    reader.getString("screenName"),
                    reader.getString("service"),
                    reader.getString("serviceId"),
                    null, null, false, 0, null, null, null, false, null, null);
        }

        byte[] metaBytes = reader.getBlob("metaData");
        // In the newer layout a missing metaData blob keeps the empty default Meta.
        if (newFormat) {
            if (metaBytes != null) {
                meta = JsonUtil.fromJson(metaBytes, Meta.class);
            }
        } else {
            // In the older layout, share targets are read through MetaReader and a save is then
            // scheduled, so the store receives the converted data.
            MetaReader mr = new MetaReader(this);
            mr.load(metaBytes);
            meta.selectedShareTargets = mr.getMap("selectedShareTargets");
            saveInBackground();
        }
    }

    /**
     * userService may be null here, but most accessors then throw. The reader constructor passes
     * null only to assign the field right after.
     */
    public Account(User2 store, UserService userService) {
        this.store = store;
        this.userService = userService;
    }

    @Override
    public int getRowId() {
        return accountId;
    }

    public void setAccountId(int id) {
        accountId = id;
    }

    @Override
    public String getTableName() {
        return "accounts";
    }

    @Override
    public String getName() {
        return userService.getName();
    }

    public String getProfileImageUrl() {
        return userService.getProfileImageUrl();
    }

    public String getImageUrl() {
        return userService != null ? userService.getProfileImageUrl() : null;
    }

    public String getScreenName() {
        return userService.getScreenname();
    }

    public String getUserId() {
        return userService.getUserid();
    }

    public List<Cookie> getCookies() {
        return userService.getCookies();
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public String getService() {
        return userService.getService();
    }

    /**
     * Returns the same value as getRowId.
     */
    public int getAccountIndex() {
        return accountId;
    }

    public void setScreenName(String screenName) {
        userService.setScreenname(screenName);
    }

    public void setProfileImageUrl(String profileImageUrl) {
        userService.setProfileImageUrl(profileImageUrl);
    }

    public void setName(String name) {
        userService.setName(name);
    }

    public String getEmail() {
        return userService.getEmail();
    }

	public String getSubscriptionLevel() {
		return userService.getSubscriptionLevel();
	}

    public UserService getUserService() {
        return userService;
    }

    /**
     * True only when both arguments are non-null and equal the descriptor's service id and user
     * id.
     */
    public boolean matchesService(String service, String userId) {
        return service != null
                && userId != null
                && service.equals(userService.getService())
                && userId.equals(userService.getUserid());
    }

    /**
     * True only for the "nytimes" and "ft" service ids, which the subscription checks below also
     * single out.
     */
    public static boolean isSpecialService(String id) {
        return ("nytimes".equals(id) || "ft".equals(id));
    }

    /**
     * Results by service: "nytimes" depends on the device and level, and "ft" needs level
     * "premium". Any other service needs a level that is neither null nor "none", so "basic"
     * passes and null fails.
     */
    public boolean hasValidSubscription() {
        if ("nytimes".equals(userService.getService())) {
            return hasSubscriptionForDevice();
        } else  if ("ft".equals(userService.getService())) {
            return isPremium();
        }

        return userService.getSubscriptionLevel() != null && !("none".equals(userService.getSubscriptionLevel()));
    }

    /**
     * For "nytimes" and "ft", any level other than "none", including null, counts as metered;
     * every other service returns false.
     */
    public boolean isMetered() {
        if ("nytimes".equals(userService.getService())) {
            return hasActiveSubscription();
        } else  if ("ft".equals(userService.getService())) {
            return hasSubscription();
        }
        return false;
    }

    private boolean isPremium() {
        return "premium".equals(userService.getSubscriptionLevel());
    }

    private boolean hasSubscription() {
        return !"none".equals(userService.getSubscriptionLevel());
    }

    private boolean hasActiveSubscription() {
        return !"none".equals(userService.getSubscriptionLevel());
    }

    /**
     * When isNotPhone is true, the levels "all" and "smartphone" pass; otherwise "all" and
     * "tablet" pass. Any other level, including null, fails.
     */
    private boolean hasSubscriptionForDevice() {
        if (FlipboardManager.requireInstance().isNotPhone()) {
            return "all".equals(userService.getSubscriptionLevel())
                    || "smartphone".equals(userService.getSubscriptionLevel());
        } else {
            return "all".equals(userService.getSubscriptionLevel())
                    || "tablet".equals(userService.getSubscriptionLevel());
        }
    }

    /**
     * The title always comes from the descriptor's name, so setting one is rejected with a
     * RuntimeException.
     */
    @Override
    public void setTitle(String title) {
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public String getTitle() {
        return userService.getName();
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public String getDescription() {
        return userService.getScreenname();
    }

    @Override
    public String getIcon() {
        return userService.getProfileImageUrl();
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        // accounts cannot be made invisible
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public String toString() {
        // Relies on userService being non-null, like the other accessors.
        return MessageFormatter.format("Account[%s:%s: %s: meta=%s]", userService.getService(), userService.getUserid(), userService.getScreenname(), meta);

    }

    /**
     * For service id "svc" and user id "42" this gives "svc:42".
     */
    public String getAccountKey() {
        return userService.getService() + ":" + userService.getUserid();
    }

    /**
     * Marks meta modified at once, then saves on the I/O runnable. The runnable passes this same
     * object, so changes made before it runs are included in the save.
     */
    public void saveInBackground() {
        meta.modified = true;
        FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                store.saveAccount(Account.this);
                meta.modified = false;
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            Account ma = (Account) o;
            // Two accounts are equal when their descriptors are equal and their Meta share targets
            // match; the row id is not compared.
            return userService.equals(ma.userService) && CommonUtils.equalsNullSafe(meta, ma.meta);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, treating null as 0.
        int result = 5;
        result = 41 * result + (userService != null ? userService.hashCode() : 0);
        result = 41 * result + (meta != null ? meta.hashCode() : 0);

        return result;
    }
}
