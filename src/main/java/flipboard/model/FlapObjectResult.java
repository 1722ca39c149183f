package flipboard.model;

import base.BaseFavorites;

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
