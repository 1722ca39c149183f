/*
 * Holds one user's server-side state: a revision string, user statistics and a State whose Data
 * carries section entries, hidden URLs, muted authors and domains, push-notification settings and
 * unmapped fields. Mutators edit state.data in place, and addHiddenURL, muteAuthors and
 * unmuteAuthors set the transient modified flag only when their list actually changed. Most
 * mutators dereference state and state.data without checks. The copy constructor path through
 * State(State) always builds a Data whose hidden-URL, muted-author and section lists are non-null.
 * Authors are compared by service name plus either ID or username.
 */
package flipboard.model;

import androidx.collection.ArrayMap;

import app.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import flipboard.model.BaseFavorites;
import json.Page;

public class UserState extends FlapObjectResult {

    static final String USER = "user";
    public static final int INITIAL_REVISION = -1;

    public String revision;
    /**
     * Being transient, this flag stays out of Java serialization; it only records in-memory edits
     * made through this class.
     */
    public transient boolean modified;
    public String type = USER;

    public long userid;
    public State state;
    public UserStatistics statistics;

    /**
     * When this is true, most methods below that reach through state will throw
     * NullPointerException.
     */
    public boolean empty() {
        return state == null;
    }

    /**
     * Delegates to State.getRevision, so a null state throws and a null revision string yields -1.
     */
    public int getRevision() {
        return state.getRevision();
    }

    /**
     * Does not set modified, and relies on tocSections being non-null, which State(State)
     * guarantees.
     */
    public void addSection(TocSection section) {
        state.data.tocSections.add(section);
    }

    /**
     * A null list means nothing is added. The result of add decides the return; for the ArrayList
     * that State(State) builds, add returns true even for a repeated ID, so duplicates are
     * appended and modified is set.
     */
    public boolean addHiddenURL(String feedId) {
        List<String> hiddenURLStrings = state.data.hiddenURLStrings;
        if (hiddenURLStrings == null) {
            return false;
        }
        if (hiddenURLStrings.add(feedId)) {
            modified = true;
            return true;
        }

        return false;
    }

    /**
     * Null-safe counterpart of addHiddenURL: a missing state, data or list counts as not hidden.
     */
    public boolean isHiddenURL(String url) {
        if (state != null && state.data != null) {
            List<String> hiddenURLStrings = state.data.hiddenURLStrings;
            if (hiddenURLStrings != null) {
                return hiddenURLStrings.contains(url);
            }
        }

        return false;
    }

    public static class Data extends BaseFavorites implements Page {

        public List<TocSection> tocSections;
        public List<String> hiddenURLStrings;
        public List<MutedAuthor> mutedAuthors;
        /**
         * This list is created eagerly, unlike the others. The State copy constructor and
         * getMuteCount read its size without a null check.
         */
        public List<String> mutedSourceDomains = new ArrayList<>();
        public String prominenceOverrideType;
        public Map<String, Boolean> pushNotificationSettings;
        public String rateMeReply;

        /**
         * Holds elements not mapped to named fields, exposed through the Page accessors below.
         */
        public Map<String, Object> _more;

        @Override
        public Map<String, Object> getUnknownElements() {
            return this._more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> map) {
            this._more = map;
        }

        /**
         * Lazily creates and stores the list, so callers such as muteAuthors can always add to the
         * result.
         */
        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }

        /**
         * Returns a fresh ArrayMap copy, so edits to the result never reach the stored map. With
         * no settings, the empty map returned is not stored.
         */
        Map<String, Boolean> getPushNotificationSettings() {
            if (pushNotificationSettings == null) {
                return new ArrayMap<>();
            }
            ArrayMap<String, Boolean> stringBooleanArrayMap = new ArrayMap<>();
            stringBooleanArrayMap.putAll(pushNotificationSettings);
            return stringBooleanArrayMap;
        }
    }

    /**
     * An author is skipped if it lacks serviceName, lacks both ID and username, or already equals
     * a stored entry. Because entries added earlier in the loop are checked too, two equal authors
     * in one call add only once. For example, passing [x/id 1, x/id 1] to an empty list adds one
     * and returns true.
     */
    public boolean muteAuthors(List<MutedAuthor> mutedAuthors) {
        int newMutedCount = 0;
        for (MutedAuthor author : mutedAuthors) {
            if ((author.authorID != null || author.authorUsername != null) &&
                    author.serviceName != null &&
                    !state.data.getMutedAuthors().contains(author)) {
                state.data.getMutedAuthors().add(author);
                newMutedCount++;
            }
        }

        // The |= keeps modified true if an earlier edit already set it.
        modified |= newMutedCount > 0;
        return newMutedCount > 0;
    }

    /**
     * When no muted list exists this returns false. Each input author removes at most one stored
     * entry, the first that MutedAuthor.equals matches.
     */
    public boolean unmuteAuthors(List<MutedAuthor> unmutedAuthors) {
        List<MutedAuthor> mutedAuthors = this.state.data.mutedAuthors;
        int unmutedCount = 0;
        if (mutedAuthors != null) {
            for (MutedAuthor author : unmutedAuthors) {
                if (this.state.data.mutedAuthors.remove(author)) {
                    unmutedCount++;
                }
            }
        }

        modified |= unmutedCount > 0;
        return unmutedCount > 0;
    }

    /**
     * Silently ignored when state or data is missing; the caller's map is stored as is, not
     * copied.
     */
    public void setPushNotificationSettings(Map<String, Boolean> pushNotificationSettings) {
        if (this.state != null && this.state.data != null) {
            this.state.data.pushNotificationSettings = pushNotificationSettings;
            modified = true;
        }
    }

    /**
     * Returns null only when data is null; state itself must be non-null. Otherwise it returns a
     * copy.
     */
    public Map<String, Boolean> getPushNotificationSettings() {
        return this.state.data != null ? this.state.data.getPushNotificationSettings() : null;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        return this.state != null && this.state.data != null && this.state.data.mutedAuthors != null && this.state.data.mutedAuthors.contains(author);
    }

    @SuppressWarnings("unused")
    public static class State extends BaseFavorites {

        public String type;
        public String revision;
        public long dateModified;
        public Data data;
        public boolean unmodified;

        public State() {
        }

        /**
         * Deep-ish copy: the lists and _more are copied into new containers, so edits to the copy
         * leave the source's lists alone. pushNotificationSettings is shared by reference. A null
         * source gives default fields with empty lists.
         */
        public State(State s) {
            data = new Data();
            if (s != null) {
                type = s.type;
                dateModified = s.dateModified;
                revision = s.revision;
                if (s.data != null) {
                    if (s.data.hiddenURLStrings != null) {
                        data.hiddenURLStrings = new ArrayList<>(s.data.hiddenURLStrings);
                    }
                    if ((s.data.mutedAuthors != null)) {
                        data.mutedAuthors = new ArrayList<>(s.data.mutedAuthors);
                    }
                    // Assumes the source's mutedSourceDomains is non-null, which its field
                    // initializer provides.
                    data.mutedSourceDomains = new ArrayList<>(s.data.mutedSourceDomains);
                    data.pushNotificationSettings = s.data.pushNotificationSettings;
                    data.prominenceOverrideType = s.data.prominenceOverrideType;
                    // Only the map is copied; the values inside are shared with the source.
                    if (s.data._more != null) {
                        data._more = new ArrayMap<>();
                        data._more.putAll(s.data._more);
                    }
                    data.rateMeReply = s.data.rateMeReply;
                }
            }

            if (data.hiddenURLStrings == null) {
                data.hiddenURLStrings = new ArrayList<>();
            }
            if (data.mutedAuthors == null) {
                data.mutedAuthors = new ArrayList<>();
            }
            // Sections are never copied: the new state always starts with an empty section list.
            data.tocSections = new ArrayList<>();
        }

        /**
         * A null revision gives -1, the same value as INITIAL_REVISION. For example, "12" gives
         * 12, while a non-numeric string throws NumberFormatException.
         */
        public int getRevision() {
            return this.revision == null ? -1 : Integer.parseInt(this.revision);
        }

        /**
         * Sums muted authors and muted domains, so 2 authors plus 3 domains gives 5; it is 0 when
         * data is null.
         */
        public int getMuteCount() {
            int mutedCount = 0;
            if (data != null) {
                if (data.mutedAuthors != null) {
                    mutedCount += data.mutedAuthors.size();
                }

                mutedCount += data.mutedSourceDomains.size();
            }

            return mutedCount;
        }
    }

    /**
     * Two authors are equal when both service names are non-null and match through
     * equalsIgnoreSpaces, and either both IDs are non-null and equal or both usernames are
     * non-null and match through equalsIgnoreSpaces. So x/id 1/bob equals x/id 2/bob via the
     * username.
     */
    public static class MutedAuthor extends TargetAuthor implements Page {

        public Map<String, Object> _more;

        @Override
        public boolean equals(Object o) {
            if (o instanceof MutedAuthor) {
                final MutedAuthor mutedAuthor = (MutedAuthor) o;
                return mutedAuthor.serviceName != null &&
                        serviceName != null &&
                        CommonUtils.equalsIgnoreSpaces(mutedAuthor.serviceName, serviceName) &&
                        ((mutedAuthor.authorID != null && authorID != null &&
                                mutedAuthor.authorID.equals(authorID)) ||
                                ((mutedAuthor.authorUsername != null && authorUsername != null &&
                                        CommonUtils.equalsIgnoreSpaces(mutedAuthor.authorUsername, authorUsername))));
            }

            return false;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return this._more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> map) {
            this._more = map;
        }
    }

    /**
     * Same equality rule as MutedAuthor, but accepting any TargetAuthor.
     */
    public static class TargetAuthor extends BaseFavorites {

        public String authorID;
        public String authorDisplayName;
        public String authorUsername;
        public String serviceName;

        @Override
        public boolean equals(Object o) {
            if (o instanceof TargetAuthor) {
                final TargetAuthor mutedAuthor = (TargetAuthor) o;
                return mutedAuthor.serviceName != null &&
                        serviceName != null &&
                        CommonUtils.equalsIgnoreSpaces(mutedAuthor.serviceName, serviceName) &&
                        ((mutedAuthor.authorID != null && authorID != null &&
                                mutedAuthor.authorID.equals(authorID)) ||
                                ((mutedAuthor.authorUsername != null && authorUsername != null &&
                                        CommonUtils.equalsIgnoreSpaces(mutedAuthor.authorUsername, authorUsername))));
            }

            return false;
        }
    }

    /**
     * A null other still yields an initialized State with empty lists, so mutators can be used at
     * once.
     */
    public UserState(long userid, UserState other) {
        this.userid = userid;
        this.state = new State(other == null ? null : other.state);
    }

    public UserState() {
    }

    /**
     * Adopts the first entry of mUser.get().states directly, without copying; an empty list
     * throws.
     */
    public UserState(UserInfo mUser) {
        this.state = mUser.get().states.get(0);
    }
}
