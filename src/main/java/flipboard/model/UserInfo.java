/*
 * User response that may wrap a nested UserInfo. get returns the nested object when there is one,
 * otherwise this object, and empty reads states through get.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.BaseFavorites;

public class UserInfo extends FlapObjectResult {
    public static class LoginDetails extends BaseFavorites {
        public int error;

        public String msg;
    }

    public LoginDetails loginDetails;

    public String userid;

    public Map<String, Object> experiments;

    public List<UserService> myServices;

    public boolean privateProfile;

    public boolean hideFollowersCount;

    public boolean commentingDisabled;

    public List<Magazine> magazines;

    public boolean hasToc = true;

    public String name;

    public List<UserState.State> states;

    public UserStatistics userState;

    public UserInfo userInfo;

    public boolean empty() {
        // A null or empty states list on the resolved object counts as empty, even when the outer
        // wrapper has states of its own.
        return get().states == null || get().states.size() == 0;
    }

    public UserInfo get() {
        return userInfo == null ? this : userInfo;
    }

}
