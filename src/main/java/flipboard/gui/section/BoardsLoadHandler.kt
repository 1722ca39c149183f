/*
 * Callback that hands each boards response to FastSectionSwitcher.addSourceItems; invoke and
 * onBoardsResponse do the same thing.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse

class BoardsLoadHandler(private val instance: FastSectionSwitcher) : (BoardsResponse) -> Unit {
	override fun invoke(response: BoardsResponse) {
		this.onBoardsResponse(response)
	}

	fun onBoardsResponse(response: BoardsResponse) = instance.addSourceItems(response)
}
