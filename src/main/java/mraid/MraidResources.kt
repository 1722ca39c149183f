package mraid

import app.res3.R

/** Drawables of the MRAID ad view */
object MraidIcons {
    val close: Int = R.drawable.ad_closebutton
}

/** Animations of the MRAID ad view when it expands to full screen and closes again */
object MraidAnimations {
    val expandAnimation: Int = R.anim.open_enter
    val closeAnimation: Int = R.anim.close_exit
}

/** Dimensions of the MRAID ad view */
object MraidDimens {
    val closeButtonMargin: Int = R.dimen.adIconPadding
}
