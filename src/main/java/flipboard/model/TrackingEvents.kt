/*
 * Wraps a nullable list of Tracking records in the field Tracking.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class TrackingEvents(val Tracking: List<Tracking>?) : BaseFavorites()
