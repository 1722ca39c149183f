/*
 * Status and error fields inherited by the shortening responses.
 */
package flipboard.model.flapresponse;

import flipboard.model.BaseFavorites;

public class FlipboardBaseResponse extends BaseFavorites {

    public int code;
    public long time;
    public boolean success;
    public String errormessage;
    public String displaymessage;
    public int errorcode;
}
