/*
 * Data holder for a user's name, numeric id, experiments map and service list, plus a nested
 * StateRevisions with a user string.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.BaseFavorites;

public class UserServices extends BaseFavorites {

    public static class StateRevisions extends BaseFavorites {

        public String user;
    }

    public String name;

    public Map<String, Object> experiments;

    public List<UserService> myServices;

    public StateRevisions stateRevisions;

    public long userid;
}
