/*
 * Text layout modes, each with a minimum height, a maximum height and a maximum line count.
 * SINGLE_LINE fixes the height at 48 with one line, while MULTI_LINE allows a height from 48 to 80
 * across two lines.
 */
package app.text;

public enum TextLayoutMode {
    SINGLE_LINE(48,48,1),
    MULTI_LINE(48,80,2);
    private int minHeight;
    private int maxHeight;
    private int maxLines;

    TextLayoutMode(int minHeight, int maxHeight, int maxLines){
       this.minHeight = minHeight;
       this.maxHeight = maxHeight;
       this.maxLines = maxLines;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMinHeight() {
        return minHeight;
    }

}
