/*
 * Tests whether a scaled image exceeds the target, in each dimension, by at most twice the scaled
 * safe zone.
 */
package app.ads

object ImageFitChecker {

	@JvmStatic
	fun isWithinSafeZone(imageWidth: Int, imageHeight: Int, targetWidth: Int, targetHeight: Int, scale: Float, safeZone: Int): Boolean {
		val safeZone2 = 2 * scale * safeZone
		return imageWidth * scale - targetWidth <= safeZone2 && imageHeight * scale - targetHeight <= safeZone2
	}
}
