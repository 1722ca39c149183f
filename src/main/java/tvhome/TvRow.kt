/*
 * Base for every home row; its view type selects the holder.
 */
package tvhome

sealed class TvRow(val viewType: TvHomeAdapter.Companion.ViewType)
