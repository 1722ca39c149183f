/*
 * Response holder with status code, time and success flag, plus a nested Result that holds link,
 * type and url strings.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class LengthenURLResponse extends BaseFavorites {

    public static class Result extends BaseFavorites {
        public String link;

        public String type;

        public String url;
    }

    public int code;

    public Result result;

    public int time;

    public boolean success;
}
