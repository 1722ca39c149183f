/*
 * Holds a push notification's fields and turns them into display text. getContentText builds a
 * localized line from the group type and the actor's name, and falls back to the raw alert text.
 * getContentTitle falls back to a default title string when title is empty. The nested Group
 * carries the type, actor and magazine. Actor.isMuted checks the actor's uid against the current
 * user's mute list.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import app.res3.StringRes;

import flipboard.model.BaseFavorites;

public class NotificationMessage extends BaseFavorites {
    public String uid;
    public String actionURL;
    public String alert;
    public String smallImage;
    public String largeImage;
    public String title;
    /**
     * Starts as an empty Group, so isOfKnownType can read group.type before any group data is set.
     */
    public Group group = new Group();
    public String ignoreUid;
    public long dateSent;
    public long expireAt;
    public String serviceMsgId;

    public String flab_experiment_id;
    public String flab_cell_id;
    public String usage_event_type;

    /**
     * Only a known type gets text built from a string resource; any other type, including a null
     * type, returns alert unchanged.
     */
    public String getContentText(Context context) {
        if (isOfKnownType()) {
            String contentText = null;
            switch (group.type) {
                case Group.GROUP_TYPE_ADDED_POST:
                    Group.Magazine magazine = group.magazine;
                    if (magazine == null) {
                        contentText = alert;
                    } else {
                        contentText = context.getString(StringRes.notification_added_post_text, group.actor.name, magazine.magazineText);
                    }
                    break;
                case Group.GROUP_TYPE_SHARED:
                    // Passes group.actor.name as the format argument, so a message of a known type
                    // needs a non-null actor.
                    contentText = context.getString(StringRes.notification_shared_text, group.actor.name);
                    break;
                case Group.GROUP_TYPE_FOLLOWED:
                    contentText = context.getString(StringRes.notification_followed_text, group.actor.name);
                    break;
            }
            return contentText;
        }
        return alert;
    }

    public String getContentTitle(Context context) {
        // A null title and an empty title both fall back to the default title resource.
        return TextUtils.isEmpty(title) ? context.getString(StringRes.notification_default_title) : title;
    }

    public boolean isOfKnownType() {
        // A null type is not in the list, so it gives false.
        return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
    }

    public static class Group extends BaseFavorites {
        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {}

        public static final String GROUP_TYPE_ADDED_POST = "addedPost";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";

        public Actor actor;
        public String type;
        public Magazine magazine;

        public static class Magazine extends BaseFavorites {
            public String magazineText;
            public String magazineId;
        }

        public static class Actor extends BaseFavorites {
            public long uid;
            public String name;
            public String image;

            public boolean isMuted() {
                final FlipboardManager flipboardManager = FlipboardManager.requireInstance();
                // The uid is turned into a decimal string for the lookup; for example, 42 becomes
                // "42".
                return flipboardManager.getCurrentUser().isMuted(String.valueOf(uid));
            }
        }
    }
}
