/*
 * Wraps one TocSection in a file-private holder class.
 */
package app.melsarix

import flipboard.model.TocSection

private class TocSectionHolder(val tocSection: TocSection)
