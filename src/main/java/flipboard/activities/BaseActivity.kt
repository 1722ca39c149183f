package flipboard.activities

/** Superclass of the Hilt-generated home activity base; a [FlipboardActivity] with nothing of its own. */
abstract class BaseActivity : FlipboardActivity()
