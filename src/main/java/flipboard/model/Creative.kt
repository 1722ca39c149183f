/*
 * Wraps a creative's optional Linear element, which is null when absent.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Creative(
    val Linear: Linear?
) : BaseFavorites()
