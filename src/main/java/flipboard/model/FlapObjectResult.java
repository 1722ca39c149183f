/*
 * Generic response envelope with success flag, codes, messages and time, plus a payload of type T
 * in result.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class FlapObjectResult<T> extends BaseFavorites {

    public boolean success;

    public T result;

    public int code;

    public String message;

    public String errormessage;

    public String displaymessage;

    public long time;

    public int errorcode;
}
