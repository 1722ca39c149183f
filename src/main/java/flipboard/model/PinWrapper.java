package flipboard.model;

import base.BaseFavorites;

public class PinWrapper extends BaseFavorites {
    public String pin;
}
