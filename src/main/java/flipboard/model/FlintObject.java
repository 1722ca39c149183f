/*
 * Response holder with a code, success flag, time and a list of Ad entries.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public class FlintObject extends BaseFavorites {
	public int code;
	public boolean success;
	public long time;
	public List<Ad> ads;
	
}
