package flipboard.gui;

/** A view that shows text, implemented by the app's text views. */
public interface TextIntf {

    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
