package flipboard.model

import base.BaseFavorites

class TrackingEvents(val Tracking: List<Tracking>?) : BaseFavorites()
