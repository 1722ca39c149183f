/*
 * Draws a label beside a flip page in OpenGL: after the base Page draws, it renders a quad the
 * size of the renderer's back rectangle, rotated about its centre, and next to it a textured quad
 * showing text. setText only marks the label dirty; the next drawPage on the GL thread lays out a
 * TextView, captures it with ScreenshotPool.createScreenshot and uploads the pixels as a texture.
 * The quad's angle eases from currentAngle to targetAngle2 at 0.8 degrees per millisecond, and a
 * render is requested each frame until it arrives. All geometry lives in static direct
 * FloatBuffers, so every instance shares and overwrites the same vertex data.
 */
package flipboard.app.flipping;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import app.android.util.CommonUtils;

public abstract class TextOverlayPage extends Page {
    /**
     * Sized for four (u, v) pairs and returned by getFrontTexBuffer and getBackTexBuffer.
     */
    protected static final FloatBuffer backVertices2;
    protected static final FloatBuffer backTexCoords2;
    private static final FloatBuffer pageTexCoords;
    private static final FloatBuffer pageVertices2;
    private static final FloatBuffer quadTexCoords;
    private static final FloatBuffer quadVertices;

    static {
        // Each buffer holds 4 bytes per float × 4 vertices × 2 or 3 components, in native byte
        // order as GL reads it.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 4 * 2);
        vbb.order(ByteOrder.nativeOrder());
        backVertices2 = vbb.asFloatBuffer();
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 4 * 2);
        tbb.order(ByteOrder.nativeOrder());
        backTexCoords2 = tbb.asFloatBuffer();
        ByteBuffer pageVb = ByteBuffer.allocateDirect(4 * 4 * 3);
        pageVb.order(ByteOrder.nativeOrder());
        pageVertices2 = pageVb.asFloatBuffer();
        ByteBuffer pageTb = ByteBuffer.allocateDirect(4 * 4 * 2);
        pageTb.order(ByteOrder.nativeOrder());
        pageTexCoords = pageTb.asFloatBuffer();
        ByteBuffer qCb = ByteBuffer.allocateDirect(4 * 4 * 2);
        qCb.order(ByteOrder.nativeOrder());
        quadTexCoords = qCb.asFloatBuffer();
        ByteBuffer qVb = ByteBuffer.allocateDirect(4 * 4 * 3);
        qVb.order(ByteOrder.nativeOrder());
        quadVertices = qVb.asFloatBuffer();
    }

    /**
     * When false, draw skips the overlay and only the base page is drawn.
     */
    protected boolean visible2 = true;
    /**
     * Current rotation of the page quad (in degrees), animated towards targetAngle2.
     */
    float currentAngle = 0;
    /**
     * Time of the previous animated frame; the next angle step is based on the time elapsed since
     * then.
     */
    long lastFrameTime;
    float offsetX2;
    float offsetY2;
    /**
     * Copied from the renderer's back rectangle by updateBuffers2; a width of zero makes drawPage
     * rebuild the page geometry.
     */
    float pageHeight;
    float pageWidth;
    float targetAngle2 = 0;
    /**
     * Gap between the page quad and the label, also taken from the room the text may use.
     */
    final float padding;
    /**
     * GL name of the label texture; set to 0 by invalidate.
     */
    private int[] textureId = new int[1];
    /**
     * Read and written under this object's lock so setText on one thread and drawPage on the GL
     * thread agree.
     */
    private boolean textureDirty = false;
    private String text;
    private final Typeface typeface;

    public TextOverlayPage(BaseFlipView pageController, PageRenderer pageRenderer, int padding, Typeface typeface) {
        super(pageController, pageRenderer);
        this.typeface = typeface;
        this.shared = true;
        pageRenderer.getGLSurfaceView().getContext();
        this.padding = (float) padding;
    }

    private void drawPage(GL10 gl) {
        if (this.pageWidth == 0) {
            updateBuffers2();
        }
        // Each frame moves the angle by elapsed ms × 0.8 and clamps it at the target, so a 50 ms
        // frame turns it 40 degrees, or less if the target is nearer.
        if (this.targetAngle2 != this.currentAngle) {
            long curTime = System.currentTimeMillis();
            if (this.currentAngle != this.targetAngle2) {
                float dist = ((float) (curTime - this.lastFrameTime)) * 0.8f;
                if (this.currentAngle < this.targetAngle2) {
                    this.currentAngle += dist;
                    if (this.currentAngle > this.targetAngle2) {
                        this.currentAngle = this.targetAngle2;
                    }
                } else {
                    this.currentAngle -= dist;
                    if (this.currentAngle < this.targetAngle2) {
                        this.currentAngle = this.targetAngle2;
                    }
                }
                // Asks for another frame so the animation keeps advancing until the angle reaches
                // the target.
                this.pageManager.getGLSurfaceView().requestRender();
            }
            this.lastFrameTime = curTime;
        }
        // Depth testing is turned off and blending on so the overlay draws over the page with
        // transparency; both are restored at the end.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glPushMatrix();
        gl.glTranslatef(this.offsetX2, this.offsetY2, 0);
        // The inner matrix applies the rotation only to the page quad; it is popped before the
        // label is drawn, so the label moves with the offset but does not rotate.
        gl.glPushMatrix();
        gl.glRotatef(this.currentAngle, 0.0f, 0.0f, 1.0f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.pageManager.getTextureIds()[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, pageVertices2);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pageTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        synchronized (this) {
            if (this.textureDirty) {
                // Deletes the old label texture before a new one is made; while the name is still
                // 0, GL ignores the delete.
                gl.glDeleteTextures(1, this.textureId, 0);
                TextView textView = new TextView(this.controller.getContext());
                textView.setTextColor(-1);
                textView.setTypeface(typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setText(this.text);
                textView.setBackgroundResource(android.R.color.transparent);
                // Text width is capped at sourceWidth − (pageWidth + 3 × padding), so 1080, 400
                // and 20 allow at most 620 pixels.
                textView.measure(View.MeasureSpec.makeMeasureSpec((int) (((float) this.sourceWidth) - (this.pageWidth + (this.padding * 3.0f))), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.AT_MOST));
                textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
                // If the text measures empty, textureDirty stays true and the rebuild is tried
                // again on every frame.
                if (textView.getWidth() > 0 && textView.getHeight() > 0) {
                    PageSnapshot s = ScreenshotPool.getInstance(this.controller.getContext(), -1).createScreenshot(textView);
                    float textureScaleX = 1.0f;
                    float textureScaleY = 1.0f;
                    gl.glEnable(GL10.GL_CULL_FACE);
                    gl.glGenTextures(1, this.textureId, 0);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId[0]);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    // Without non-power-of-two textures, an empty power-of-two texture is
                    // allocated and the snapshot is copied into its corner; texture coordinates
                    // are then scaled down, so a 622-pixel snapshot in a 1024-wide texture uses u
                    // up to 622/1024 ≈ 0.607.
                    if (!this.pageManager.npotSupported) {
                        int width = CommonUtils.nextPowerOfTwo(s.getWidth());
                        int height = CommonUtils.nextPowerOfTwo(s.getHeight());
                        textureScaleX = ((float) s.getWidth()) / ((float) width);
                        textureScaleY = ((float) s.getHeight()) / ((float) height);
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
                        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, s.getWidth(), s.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, s.getPixelBuffer());
                    } else {
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, s.getWidth(), s.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, s.getPixelBuffer());
                    }
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId[0]);
                    float x2 = ((float) textView.getWidth());
                    float y2 = ((float) textView.getHeight());
                    float zindex = 0.0f;
                    // The quad spans x from 0 to the text width and y from ⌊h/2⌋ down to ⌊h/2⌋ −
                    // h, which centres the label on the page's axis; with h = 45, y runs from 22
                    // to −23.
                    quadVertices.put(new float[]{x2, (float) ((int) (y2 / 2.0f)), zindex, 0.0f, (float) ((int) (y2 / 2.0f)), zindex, x2, ((float) ((int) (y2 / 2.0f))) - y2, zindex, 0.0f, ((float) ((int) (y2 / 2.0f))) - y2, zindex});
                    ((Buffer) quadVertices).position(0);
                    // Matches the vertex order top-right, top-left, bottom-right, bottom-left,
                    // with v = 0 at the bitmap's top row.
                    quadTexCoords.put(new float[]{textureScaleX, 0.0f, 0.0f, 0.0f, textureScaleX, textureScaleY, 0.0f, textureScaleY});
                    ((Buffer) quadTexCoords).position(0);
                    this.textureDirty = false;
                }
            }
        }
        // Moves the label origin to just past the page's right edge; with pageWidth 400 and
        // padding 20 it starts 220 units from the centre.
        gl.glTranslatef((this.pageWidth / 2.0f) + this.padding, 0, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId[0]);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glPopMatrix();
    }

    public void setVisible(boolean visible2) {
        this.visible2 = visible2;
    }

    /**
     * Builds a pageWidth × pageHeight quad centred on the origin and scales its texture
     * coordinates by the renderer's textureScale. Because the buffers are static, this overwrites
     * the geometry for every instance.
     */
    protected void updateBuffers2() {
        this.pageWidth = (float) this.pageManager.backRect.width();
        this.pageHeight = (float) this.pageManager.backRect.height();
        pageVertices2.put(new float[]{this.pageWidth / 2.0f, this.pageHeight / 2.0f, 0.0f, this.pageWidth / -2.0f, this.pageHeight / 2.0f, 0.0f, this.pageWidth / 2.0f, this.pageHeight / -2.0f, 0.0f, this.pageWidth / -2.0f, this.pageHeight / -2.0f, 0.0f});
        ((Buffer) pageVertices2).position(0);
        PointF textureScale = this.pageManager.textureScale;
        pageTexCoords.put(new float[]{textureScale.x, 0.0f, 0.0f, 0.0f, textureScale.x, textureScale.y, 0.0f, textureScale.y});
        ((Buffer) pageTexCoords).position(0);
    }

    /**
     * Only flags the texture; the TextView and GL upload happen later in drawPage on the GL
     * thread.
     */
    void setText(String text) {
        this.text = text;
        synchronized (this) {
            this.textureDirty = true;
        }
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
        if (this.visible2) {
            drawPage(gl);
        }
    }

    @Override
    FloatBuffer getFrontTexBuffer() {
        return backVertices2;
    }

    @Override
    FloatBuffer getBackTexBuffer() {
        return backTexCoords2;
    }

    /**
     * Marks the label dirty so it is rendered again and re-uploaded on the next draw.
     */
    @Override
    void releaseBitmap() {
        super.releaseBitmap();
        this.textureDirty = true;
    }

    @Override
    void invalidate(GL10 gl) {
        super.invalidate(gl);
        // Deletes the label texture and zeroes its name.
        gl.glDeleteTextures(1, this.textureId, 0);
        this.textureId[0] = 0;
    }
}
