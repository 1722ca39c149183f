package app.android.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/** Writes into [outLocation] the on-screen position of [view] relative to the on-screen position of [relativeTo]. */
fun getLocationOnScreen(view: View, relativeTo: View, outLocation: IntArray) {
    val origin = IntArray(2)
    relativeTo.getLocationOnScreen(origin)
    view.getLocationOnScreen(outLocation)
    outLocation[0] -= origin[0]
    outLocation[1] -= origin[1]
}

/** Whether [event], in the coordinates of [view]'s parent, falls within [view]'s bounds. */
fun isEventInsideView(event: MotionEvent, view: View): Boolean {
    val x = event.x
    val y = event.y
    return x >= view.left && x < view.right && y >= view.top && y < view.bottom
}

/** Whether this event's position falls within [bounds]. */
fun MotionEvent.isInsideOf(bounds: Rect): Boolean = bounds.contains(x.toInt(), y.toInt())
