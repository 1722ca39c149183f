package flipboard.model;

import java.util.List;

import base.BaseFavorites;

public class MagazineListResult extends BaseFavorites {
    public List<Magazine> magazines;
}
