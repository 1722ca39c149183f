/*
 * Models one page of an OpenGL ES 1.x page-flip animation. Each page holds a rotation angle from 0
 * to pi, an optional bitmap snapshot that loadTexture turns into a GL texture, and offsets that
 * setLayout computes. draw builds two hinged half-page quads. The front half is positioned by the
 * previous page's angle and the back half by this page's angle, and vertex colours darken them as
 * they turn. startFlip picks a target angle and a start time from a velocity, and a neighbour's
 * start time can push that start later. The vertex, colour and texture-coordinate arrays and their
 * direct buffers are static, so every instance shares them. Bitmap and texture changes run under
 * pageManager's lock.
 */
package flipboard.app.flipping;

import android.util.Log;

import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Per-instance fields hold the flip and texture state, while the geometry arrays and buffers near
 * the end are static and shared by all pages.
 */
@SuppressWarnings("unused")
public class Page {
	/**
	 * startFlip reports flip direction and flipping state to this controller, but only when
	 * startNow is set.
	 */
	protected final BaseFlipView controller;
	public int drawCount = 0;
	/**
	 * Set only by startFlip when startNow is true. It is true when the velocity step moves the
	 * page toward the requested direction.
	 */
	boolean flipping;
	public boolean hasContent;
	public boolean needsRedraw;
	public boolean needsUpdate;
	public boolean needsNewBitmap;
	/**
	 * When true, draw binds the renderer's texture, and the texture coordinates come from
	 * TextOverlayPage's buffers, scaled against pageManager.frontRect.
	 */
	public boolean shared;
	public boolean visible;
	/**
	 * Radians, kept in [0, pi] by setAngle. The constructor starts a page at pi.
	 */
	protected float angle;
	/**
	 * Pending snapshot. loadTexture uploads it, then hands it back to ScreenshotPool and clears
	 * it.
	 */
	protected PageSnapshot bitmap;
	/**
	 * Flip length in milliseconds, used as the divisor in getProgress.
	 */
	protected float duration;
	protected int height;
	protected PageRenderer pageManager;
	protected int sourceWidth;
	protected int textureHeight;
	protected int textureWidth;
	protected long startTime;
	/**
	 * setLayout derives both offsets to centre the page inside the source area. draw translates by
	 * (offsetX, -offsetY).
	 */
	protected float offsetX;
	protected float offsetY;
	protected int width;
	/**
	 * A one-slot array because glGenTextures fills an array. A value of 0 means the page has no
	 * texture.
	 */
	protected int[] textureIds;
	int pageNumber;
	int pageIndex;
	FlipManager.FlipDirection direction;
	boolean isPortrait;
	/**
	 * Set by updateBuffers when the texture is larger than the page: always when NPOT is
	 * unsupported, or when an odd side was padded. loadTexture then allocates an empty texture and
	 * uploads into its corner.
	 */
	boolean sizeChanged;
	public int angleChanges;
	/**
	 * Fraction of the flip duration by which a page's start trails its neighbour's. For example,
	 * 0.1 × 300 ms gives 30 ms.
	 */
	public static float delayFactor = 0.1F;
	/**
	 * Volatile so a write from one thread is seen by isLoaded on another.
	 */
	private volatile boolean loaded;
	/**
	 * The current angle plus the clamped velocity step computed in startFlip.
	 */
	private float nextAngle;
	private float targetAngle;
	
	/**
	 * A new page starts at angle pi with no page index, and is flagged as needing both an update
	 * and a new bitmap.
	 */
	public Page(BaseFlipView controller, PageRenderer pagemanager) {
		this.pageIndex = -1;
		this.needsUpdate = true;
		this.needsNewBitmap = true;
		this.shared = false;
		this.textureIds = new int[1];
		this.angleChanges = 0;
		this.angle = 3.1415927f;
		this.controller = controller;
		this.pageManager = pagemanager;
	}
	
	/**
	 * True only when this page and its previous page both rest at an edge and a texture id has
	 * been assigned.
	 */
	boolean isTextureReady() {
		if ( this.isAtEdge() && this.textureIds[0] != 0) {
			return true;
		}
		return false;
	}
	
	public void draw(GL10 gl) {
		if (pageVertices == null) {
			return;
		}
		drawCount++;
		gl.glPushMatrix();
		gl.glTranslatef(this.offsetX, -this.offsetY, 0.0f);
		if (this.shared) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, pageManager.getTextureIds()[0]);
		} else if (this.textureIds[0] != 0) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		// The front half follows the previous page's angle and the back half follows this page's
		// angle. With no previous page getPrevAngle gives 0, so radAngle is pi and the front half
		// lies flat.
		double radAngle = 3.1415927f - this.getPrevAngle();
		double radAngle2 = 3.1415927f - this.angle;
		
		// The hinge radius is half the page along the flip axis: height in portrait, width in
		// landscape.
		float radius = (float) ( ((this.isPortrait) ? this.height : this.width) / 2.0f);
		// Example with prevAngle 0: sin(pi) is about 0 and -cos(pi) is 1, so x1 ≈ 0 (depth) and y1
		// = radius (flat outward).
		float x1 = (float) (radius * Math.sin(radAngle));
		float y1 = (float) (radius * -Math.cos(radAngle));
		
		float x2 = (float) (radius * Math.sin(radAngle2));
		float y2 = (float) (radius * Math.cos(radAngle2));
		
		// Each array is four vertices of (x, y, z). In portrait the hinge lies along y = 0 with
		// the far edge at height y1 and depth x1. In landscape the hinge lies along x = 0 with the
		// far edge at -y1 and depth x1.
		if(this.isPortrait) {
		    backVertices[5] = backVertices[4] = backVertices[2] = backVertices[1] = 0.0F;
		    pageVertices[11] = pageVertices[10] = pageVertices[8] = pageVertices[7] = 0.0F;
		    pageVertices[6] = pageVertices[0] = ((float)width / 2.0F);
		    pageVertices[9] = pageVertices[3] = -pageVertices[0];
		    backVertices[6] = backVertices[0] = pageVertices[0];
		    backVertices[9] = backVertices[3] = -pageVertices[0];
		    pageVertices[4] = pageVertices[1] = y1;
		    pageVertices[5] = pageVertices[2] = x1;
			// For angle pi, radAngle2 is 0, so x2 = 0 and the back half lies flat at -radius. At
			// pi/2, x2 = radius and the back half points straight out of the screen.
			backVertices[10] = backVertices[7] = -y2;
		    backVertices[8] = backVertices[11] = x2;
		} else {
		    backVertices[5] = backVertices[3] = backVertices[2] = backVertices[0] = 0.0F;
		    pageVertices[11] = pageVertices[9] = pageVertices[8] = pageVertices[6] = 0.0F;
		    pageVertices[7] = pageVertices[1] = ((float)height / 2.0F);
		    pageVertices[10] = pageVertices[4] = -pageVertices[1];
		    backVertices[7] = backVertices[1] = pageVertices[1];
		    backVertices[10] = backVertices[4] = -pageVertices[1];
		    pageVertices[3] = pageVertices[0] = -y1;
		    pageVertices[2] = pageVertices[5] = x1;
			backVertices[6]= backVertices[9] = y2;
		    backVertices[8] = backVertices[11] = x2;
		}
		
		// put advances the buffer position, so it is rewound to 0 before GL reads from index 0.
		vertexBuffer.put(pageVertices);
		vertexBuffer.position(0);
		backVertexBuffer.put(backVertices);
		backVertexBuffer.position(0);
		
		// These wrap settings apply to whichever texture was bound just above.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);
		
		float shadowOrthogonal;
		float shadowDiagonal;
		// Below pi/2 the front half darkens as the page nears 0. At angle 0 the factor is 1 - 0.6
		// = 0.4, and at pi/2 it is 1.
		if (this.angle < 1.5707963705062866f) {
			shadowOrthogonal = (float) (1.0 - Math.cos(this.angle) * 0.6f);
			shadowDiagonal = 1.0f;
		} else {
			// From pi/2 up, a light diagonal shade applies: 0.925 at pi/2, rising back to 1 at pi.
			shadowDiagonal = (float) (1.0 - Math.sin(this.angle) * 0.075f);
			shadowOrthogonal = 1.0f;
		}
		
		float backOrthogonal;
		float backDiagonal;
		float prevAngle = this.getPrevAngle();
		// Past pi/2 the previous page darkens the back half. At prevAngle pi the factor is 1 +
		// cos(pi) × 0.6 = 0.4.
		if ( prevAngle > 1.5707963705062866f) {
			backOrthogonal = (float) (1.0 + Math.cos(prevAngle) * 0.6f);
			backDiagonal = 1.0f;
		} else {
			backOrthogonal = 1.0f;
			backDiagonal = (float) (1.0 - Math.sin(prevAngle) * 0.075f);
		}
		
		// update buffers for page
		frontColors[6] = frontColors[5] = frontColors[4] = frontColors[2] = frontColors[1] = frontColors[0] = shadowOrthogonal;
		// Indices 0–2 and 4–6 are the RGB of the outer vertices, and 8–10 and 12–14 are the RGB of
		// the hinge vertices. Alpha entries are never written, so they keep the 1.0 set in the
		// static block.
		frontColors[14] = frontColors[13] = frontColors[12] = frontColors[10] = frontColors[9] = frontColors[8] = shadowOrthogonal * backDiagonal;
		
		frontColorBuffer.put(frontColors);
		frontColorBuffer.position(0);
		
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, frontColorBuffer);
		
		// draw front page
		synchronized (getFrontTexBuffer()) {
			// updateBuffers writes the same texture buffer while holding this same monitor, so
			// drawing never reads half-written coordinates.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getFrontTexBuffer());
			// Twelve floats divided by 3 gives four vertices, which the triangle strip draws as
			// two triangles.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, pageVertices.length / 3);
		}
		
		// update buffers for back page and draw it
		backColors[6] = backColors[5] = backColors[4] = backColors[2] = backColors[1] = backColors[0] = shadowDiagonal * backOrthogonal;
		// On the back half, the hinge vertices get the combined shade and the outer vertices get
		// backOrthogonal alone.
		backColors[14] = backColors[13] = backColors[12] = backColors[10] = backColors[9] = backColors[8] = backOrthogonal;
		
		backColorBuffer.put(backColors);
		backColorBuffer.position(0);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, backColorBuffer);
		synchronized (getBackTexBuffer()) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getBackTexBuffer());
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, backVertices.length / 3);
		}
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();
	}
	
	public float getAngle() {
		return this.angle;
	}

	public float getNextAngle() {
		return this.nextAngle;
	}

	public float getProgress() {
		// Elapsed time over duration, clamped to [0.001, 1]. For example, 100 ms into a 300 ms
		// flip gives 0.333. A start time still in the future, from a delayed start, gives a
		// negative value, which clamps to 0.001.
		return CommonUtils.clamp((System.currentTimeMillis() - this.startTime) / this.duration, 0.001f, 1.0f);
	}

	FloatBuffer getFrontTexBuffer() {
		// Shared pages read their front texture coordinates from TextOverlayPage's static buffer
		// instead of this class's.
		if (this.shared) {
			return TextOverlayPage.backVertices2;
		}
		return frontTexBuffer;
	}

	public Page getNext() {
		// Neighbours are looked up by pageNumber through the renderer, and the result may be null
		// at either end.
		return this.pageManager.getPage(this.pageNumber + 1);
	}

	/**
	 * Retrieve the previous page.
	 */
	public Page getPrevious() {
		return this.pageManager.getPage(this.pageNumber - 1);
	}
	
	/**
	 * Retrive the angle that the previous page is currently at.
	 */
	public float getPrevAngle() {
		Page prev = getPrevious();
		if (prev != null) {
			return prev.getAngle();
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * Retrieve the texture coordinates for the buffer
	 */
	FloatBuffer getBackTexBuffer() {
		if (shared) {
			return TextOverlayPage.backTexCoords2;
		}
		return backTexBuffer;
	}
	
	/**
	 * Retrive the angle at which a flipping page should end up.
	 */
	public float getTargetAngle() {
		return targetAngle;
	}
	
	/**
	 * Indicate if this page has a loaded bitmap.
	 */
	public boolean hasBitmap() {
		return bitmap != null;
	}
	
	/**
	 * Indicate if this page has a loaded texture.
	 */
	public boolean hasTexture() {
		return textureIds[0] != 0;
	}
	
	/**
	 * @param startNow
	 *            if the flip direction and state should be reported to the controller
	 */
	public void flip(FlipManager.FlipDirection direction, boolean startNow, float velocity) {
		// Portrait flips last 375 ms and landscape flips 300 ms. Both require the neighbour delay.
		startFlip(direction, startNow, velocity, this.isPortrait ? 375 : 300, true);
	}
	
	public void startFlip(FlipManager.FlipDirection direction2, boolean startNow, float velocity, int duration, boolean requireUpdate) {
		this.duration = duration;
		this.direction = direction2;
		
		float add;
		// A near-zero velocity gets a minimum step that continues toward the nearer resting side.
		// For example, velocity 0.003 at angle 2.0 gives +0.006. Other velocities are capped at
		// ±0.1, so -0.5 becomes -0.1.
		if (Math.abs(velocity) < 0.006f) {
			boolean forward = this.getAngle() > 1.5707964f;
			add = forward?0.006f:-0.006f;
		} else {
			if (velocity > 0.0f) {
				add = Math.min(velocity, 0.1f);
			} else {
				add = Math.max(velocity, -0.1f);
			}
		}
		
		if (startNow) {
			// NEXT is reported only when the step is negative (toward 0), and PREVIOUS only when
			// it is positive. Otherwise flipping is false and no direction is set.
			if (this.direction == FlipManager.FlipDirection.NEXT) {
				if (add < 0.0f) {
					this.controller.setFlipDirection(FlipManager.FlipDirection.NEXT);
					flipping = true;
				} else {
					flipping = false;
				}
			} else if (add > 0.0f) {
				this.controller.setFlipDirection(FlipManager.FlipDirection.PREVIOUS);
				flipping = true;
			} else {
				flipping = false;
			}
			
			this.controller.setFlipping(flipping);
		}
		
		// The sign of the step alone picks the resting target: pi for a positive step, 0
		// otherwise.
		if (add > 0.0f) {
			this.targetAngle = 3.1415927f;
		} else {
			this.targetAngle = 0.0f;
		}
		this.nextAngle = this.angle + add;
		this.startTime = System.currentTimeMillis();
		
		Page neighbour;
		// A NEXT flip waits on the previous page, and any other direction waits on the next page.
		if (this.direction == FlipManager.FlipDirection.NEXT) {
			neighbour = getPrevious();
		} else {
			neighbour = getNext();
		}
		
		if (neighbour != null && neighbour.hasContent) {
			if (requireUpdate) {
				// The flip cannot start before delayFactor × duration after the neighbour's start.
				// If the neighbour started at t with a 300 ms duration, this page starts no
				// earlier than t + 30 ms.
				this.startTime = Math.max(System.currentTimeMillis(), neighbour.startTime + (int) (delayFactor * duration));
			} else {
				this.startTime = Math.max(System.currentTimeMillis(), neighbour.startTime);
			}
		}
	}

	public boolean isAtEdge() {
		float prevAngle = this.getPrevAngle();
		// Each angle counts as resting when it is within 0.001 of pi or at most 0.001.
		return ((this.angle >= 3.1405927410125734 || this.angle <= 0.001) && (prevAngle >= 3.1405927410125734 || prevAngle <= 0.001));
	}

	public boolean isLoaded() {
		return this.loaded;
	}
	
	public void loadTexture(GL10 gl) {
		long start = System.currentTimeMillis();
		// Runs before taking the lock so that textureWidth, textureHeight and sizeChanged match
		// the current layout.
		this.updateBuffers();
		pageManager.lock("load gl texture");
		boolean bitmapDrawn = false;
		
		try {
			if (this.bitmap != null && this.textureHeight != 0 && this.textureWidth != 0) {
				if (this.textureIds[0] == 0) {
					// pageManager may supply a texture of this size. bitmapDrawn becomes true only
					// when it does.
					int textureId = pageManager.takeTexture(this.textureWidth, this.textureHeight);
					if (textureId != 0) {
						this.textureIds[0] = textureId;
						bitmapDrawn = true;
					}
					
				}
				
				// The texture is allocated empty at the padded size, and the bitmap fills its (0,
				// 0) corner with glTexSubImage2D. The texture coordinates from updateBuffers,
				// scaled by width/textureWidth, sample only that corner.
				if (this.sizeChanged) {
					if (this.textureIds[0] == 0) {
						gl.glGenTextures(1, this.textureIds, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.textureWidth, this.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
					} else {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
					}
					
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.bitmap.getPixelBuffer());
				} else {
					// Without padding the texture is created at the bitmap's own size. An existing
					// id has its pixels replaced in place.
					if (this.textureIds[0] == 0) {
						gl.glGenTextures(1, this.textureIds, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
						gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.bitmap.getWidth(), this.bitmap.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.bitmap.getPixelBuffer());
					} else {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
						gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.bitmap.getPixelBuffer());
					}
				}
				
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				// Once uploaded, the snapshot goes back to the pool and hasBitmap turns false.
				ScreenshotPool.recycle(this.bitmap);
				this.bitmap = null;
			} else if (this.bitmap != null) {
				// A bitmap with a zero texture size is kept for a later attempt. The early return
				// skips the draw below, and the finally block still unlocks.
				Log.w("flipping", MessageFormatter.format("Size is 0 for page %s while trying to load a bitmap", this.pageNumber));
				return;
			}
		} finally {
			pageManager.unlock();
		}
		
		// When no pooled texture was taken, the page is drawn once more, shifted right by two
		// source widths.
		if (!bitmapDrawn) {
			gl.glPushMatrix();
			gl.glTranslatef((float) (this.sourceWidth * 2), 0.0f, 0.0f);
			this.draw(gl);
			gl.glPopMatrix();
		}
	}
	
	void releaseBitmap() {
		pageManager.lock("release bitmap");
		
		try {
			if (this.bitmap != null) {
				ScreenshotPool.recycle(this.bitmap);
				this.bitmap = null;
			}
		} finally {
			pageManager.unlock();
		}
	}
	
	public void setAngle(float angle) {
		angleChanges++;
		// The input is clamped to [0, pi], so 4.0 becomes pi. angleChanges counts every call, but
		// a render request and the next-page callback happen only on a real change.
		float finalAngle = Math.min(3.1415927f, Math.max(0.0f, angle));
		boolean angleChanged = this.angle != finalAngle;
		this.angle = finalAngle;
		
		if (angleChanged) {
			pageManager.getGLSurfaceView().requestRender();

			Page nextPage = getNext();
			if (nextPage != null) {
				nextPage.onAngleChanged(finalAngle);
			}
		}
	}
	
	protected void onAngleChanged(float angle) {
		// no-op by default; called with the previous page's new angle
	}

	public void setBitmap(PageSnapshot bitmap) {
		pageManager.lock("setBitmap");
		try {
			// A null snapshot is ignored and leaves the flags untouched. A non-null one clears
			// both flags even when bitmaps are disabled, in which case it is recycled straight
			// away.
			if (bitmap != null) {
				this.needsUpdate = false;
				this.needsNewBitmap = false;
				if (pageManager.bitmapsDisabled) {
					ScreenshotPool.recycle(bitmap);
				} else {
					// Any earlier snapshot not yet uploaded is recycled before being replaced.
					if (this.bitmap != null) {
						ScreenshotPool.recycle(this.bitmap);
					}
					this.bitmap = bitmap;
					pageManager.getGLSurfaceView().requestRender();
				}
			}
		} finally {
			pageManager.unlock();
		}
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public void setLayout(boolean isPortrait, int width, int height, int sourceWidth, int sourceHeight, float deltaX, float deltaY) {
		this.isPortrait = isPortrait;
		this.width = width;
		this.height = height;
		this.sourceWidth = sourceWidth;
		
		// Example: sourceWidth 800, width 400 and deltaX 0 give offsetX = -400 + 200 = -200.
		this.offsetY = -sourceHeight / 2.0f + height / 2.0f + deltaY;
		this.offsetX = -sourceWidth / 2.0f + width / 2.0f + deltaX;
		updateBuffers();
	}

	protected void updateBuffers() {
		// Without NPOT support, both sides are rounded by CommonUtils.nextPowerOfTwo. With it,
		// only an odd side is padded by one, so 601 becomes 602.
		if (!pageManager.npotSupported) {
			this.textureWidth = CommonUtils.nextPowerOfTwo(this.width);
			this.textureHeight = CommonUtils.nextPowerOfTwo(this.height);
			this.sizeChanged = true;
		} else {
			this.textureWidth = this.width;
			this.textureHeight = this.height;

			if ((this.textureWidth & 0x1) == 1) {
				this.textureWidth++;
				this.sizeChanged = true;
			}

			if ((this.textureHeight & 0x1) == 1) {
				this.textureHeight++;
				this.sizeChanged = true;
			}
		}

		float sourceWidth;
		float sourceHeight;
		// update texture coordinates
		if (this.shared) {
			sourceWidth = (float) this.sourceWidth / this.pageManager.frontRect.width();
			sourceHeight = (float) this.height / this.pageManager.frontRect.height();
		} else {
			sourceWidth = this.width / (float) this.textureWidth;
			sourceHeight = this.height / (float) this.textureHeight;
		}

		// Portrait front coordinates cover t from 0 to 0.5 (the top half of the image) and the
		// back covers 0.5 to 1. Landscape splits on s instead: left half front, right half back.
		if (this.isPortrait) {
			// top page
			frontTexCoords[0] = 1.0F;
			frontTexCoords[1] = 0.0F;
			frontTexCoords[2] = 0.0F;
			frontTexCoords[3] = 0.0F;
			frontTexCoords[4] = 1.0F;
			frontTexCoords[5] = 0.5F;
			frontTexCoords[6] = 0.0F;
			frontTexCoords[7] = 0.5F;

			backTexCoords[0] = 1.0F;
			backTexCoords[1] = 0.5F;
			backTexCoords[2] = 0.0F;
			backTexCoords[3] = 0.5F;
			backTexCoords[4] = 1.0F;
			backTexCoords[5] = 1.0F;
			backTexCoords[6] = 0.0F;
			backTexCoords[7] = 1.0F;
		} else {
			frontTexCoords[0] = 0.0F;
			frontTexCoords[1] = 0.0F;
			frontTexCoords[2] = 0.0F;
			frontTexCoords[3] = 1.0F;
			frontTexCoords[4] = 0.5F;
			frontTexCoords[5] = 0.0F;
			frontTexCoords[6] = 0.5F;
			frontTexCoords[7] = 1.0F;

			backTexCoords[0] = 0.5F;
			backTexCoords[1] = 0.0F;
			backTexCoords[2] = 0.5F;
			backTexCoords[3] = 1.0F;
			backTexCoords[4] = 1.0F;
			backTexCoords[5] = 0.0F;
			backTexCoords[6] = 1.0F;
			backTexCoords[7] = 1.0F;
		}

		// scale texture cordinates if we have a smaller rect or texture size
		// does not match view size
		for (int i = 0; i < frontTexCoords.length; i++) {
			if (i % 2 == 0) {
				frontTexCoords[i] = frontTexCoords[i] * sourceWidth;
				backTexCoords[i] = backTexCoords[i] * sourceWidth;
			} else {
				frontTexCoords[i] = frontTexCoords[i] * sourceHeight;
				backTexCoords[i] = backTexCoords[i] * sourceHeight;
			}
		}

		// Uses the same monitor as draw, and the buffer chosen by the shared flag.
		FloatBuffer texBuf = getFrontTexBuffer();
		synchronized (texBuf) {
			texBuf.put(frontTexCoords);
			texBuf.position(0);
		}

		texBuf = getBackTexBuffer();
		synchronized (texBuf) {
			texBuf.put(backTexCoords);
			texBuf.position(0);
		}
	}
	
	/**
	 * invalidate this page and fetch new update and a new texture to draw
	 * 
	 * @param gl
	 */
	void invalidate(GL10 gl) {
		// Drops the texture id and any pending bitmap, and flags the page for a fresh update
		// before its next load.
		this.textureIds[0] = 0;
		this.releaseBitmap();
		this.needsRedraw = false;
		this.needsUpdate = true;
	}
	
	/**
	 * Four vertices of xyz, shared by every page. draw overwrites all twelve values before each
	 * use.
	 */
	protected static final float[] pageVertices = new float[12];
	
	/**
	 * Second half of the page
	 */
	protected static final float[] backVertices = new float[12];
	/**
	 * Four vertices of RGBA, with draw writing only the RGB entries.
	 */
	private static final float[] frontColors = new float[16];
	private static final float[] backColors = new float[16];
	
	/**
	 * Texture coordinates for the first half of the page 
	 */
	private static final float[] frontTexCoords = new float[8];
	
	/**
	 * Texture coordinates for the second half of the page.
	 */
	private static final float[] backTexCoords = new float[8];

	static {
		// start at full brightness and allocate the native buffers
		for (int i = 0; i < frontColors.length; i++) {
			frontColors[i] = backColors[i] = 1.0f;
		}
		// GL client arrays read from direct buffers in native byte order. Each float takes 4
		// bytes.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(frontColors.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		frontColorBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(backColors.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		backColorBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(8 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		frontTexBuffer = byteBuf.asFloatBuffer();

		ByteBuffer byteBuf2 = ByteBuffer.allocateDirect(8 * 4);
		byteBuf2.order(ByteOrder.nativeOrder());
		backTexBuffer = byteBuf2.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(pageVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(backVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		backVertexBuffer = byteBuf.asFloatBuffer();
	}

	/**
	 * Assigned in the static block above. Java allows that assignment before the textual
	 * declaration.
	 */
	private static final FloatBuffer frontColorBuffer;

	private static final FloatBuffer backColorBuffer;

	protected static final FloatBuffer frontTexBuffer;

	protected static final FloatBuffer backTexBuffer;

	protected static final FloatBuffer vertexBuffer;

	/**
	 * Second half of the page
	 */
	protected static final FloatBuffer backVertexBuffer;
}
