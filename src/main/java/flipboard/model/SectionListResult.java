package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Server answer to a request for one page of a service's section lists. */
public class SectionListResult extends FlipboardBaseResponse {
}
