/*
 * Gives empty bodies for both selection callbacks, so a subclass overrides only the one it needs,
 * for example onItemSelected alone.
 */
package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;

/** An OnItemSelectedListener whose callbacks do nothing unless overridden. */
public abstract class SimpleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
