// Stand-in for com.splitwise:tokenautocomplete TokenCompleteTextView (library not available): tokens are kept as plain text.
package com.tokenautocomplete;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenDeleteStyle { _Parent, Clear, PartialCompletion, ToString }

    private final ArrayList<T> objects = new ArrayList<>();
    private char splitChar = ',';
    private TokenDeleteStyle deletionStyle = TokenDeleteStyle._Parent;
    private boolean performBestGuess = true;
    private Object selectedObject;

    public TokenCompleteTextView(Context context) {
        super(context);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract View getViewForObject(T object);

    protected abstract T defaultObject(String completionText);

    public void performBestGuess(boolean guess) {
        performBestGuess = guess;
    }

    public void setSplitChar(char splitChar) {
        this.splitChar = splitChar;
    }

    public void setDeletionStyle(TokenDeleteStyle dStyle) {
        deletionStyle = dStyle;
    }

    public List<T> getObjects() {
        return new ArrayList<>(objects);
    }

    /** Adds the object as a token, replacing the text typed for it with the split char and the source text. */
    public void addObject(T object, CharSequence sourceText) {
        if (object == null) {
            return;
        }
        objects.add(object);
        Editable text = getText();
        if (text == null) {
            return;
        }
        int end = Math.max(getSelectionEnd(), 0);
        int start = end;
        while (start > 0 && text.charAt(start - 1) != '@' && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        if (start > 0 && text.charAt(start - 1) == '@') {
            start--;
        }
        text.replace(start, end, splitChar + sourceText.toString() + " ");
    }

    public void removeObject(T object) {
        objects.remove(object);
    }

    /** Removes every token and all text. */
    public void clear() {
        objects.clear();
        setText("");
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        Object item = selectedObject;
        selectedObject = null;
        if (item == null && performBestGuess) {
            item = defaultObject(text.toString());
        }
        if (item != null) {
            @SuppressWarnings("unchecked") T token = (T) item;
            addObject(token, text);
        } else {
            super.replaceText(text);
        }
    }
}
