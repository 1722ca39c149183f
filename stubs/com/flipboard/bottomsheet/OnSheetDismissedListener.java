// Stand-in for Flipboard bottomsheet's OnSheetDismissedListener: called once the sheet of a BottomSheetLayout is gone.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
