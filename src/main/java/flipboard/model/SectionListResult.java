package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.List;

/** Server answer to a request for one page of a service's section lists. */
public class SectionListResult extends FlipboardBaseResponse {
    public List<ConfigSection> items;
    public String pageKey;
}
