package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.SearchResultItem;

/** One category of a typed section search answer, with the items found in it. */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public String category;
    public List<SearchResultItem> searchResultItems;
}
