package flipboard.createMagazine;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Server reply to a createMagazine request: the magazine as created, or null when the request failed. */
public class CreateMagazineResponse extends FlipboardBaseResponse {
    public Magazine magazine;
}
