/*
 * Data holder for an invite: token, title, inviting author's name and image, and target magazine.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class Invite extends BaseFavorites {
    public String inviteToken;

    public String title;

    public String authorDisplayName;

    public Image authorImage;

    public String magazineTarget;
}
