/*
 * Renders a page into a fixed Bitmap through a Canvas it owns and exposes the resulting pixels as
 * a byte buffer. Through reflection it reads the Bitmap's private mBuffer array, so pixels share
 * the bitmap's own storage. When that is unavailable, every draw copies the bitmap into a
 * ByteBuffer instead. width and height record the size last drawn, which can be smaller than the
 * bitmap, and canHold checks capacity before reuse.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PageSnapshot {
    /**
     * Shared by all snapshots. It stays null when the field does not exist, which switches every
     * snapshot to the copying path.
     */
    private static Field bufferField;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private int backgroundColor;
    private byte[] pixels;
    private ByteBuffer pixelBuffer;
    private int height;
    private int width;

    static {
        try {
            bufferField = Bitmap.class.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
        } catch (NoSuchFieldException ignore) {
        }
    }

    PageSnapshot(Bitmap bitmap, int backgroundColor) {
        this.bitmap = bitmap;
        this.canvas = new Canvas(bitmap);
        this.backgroundColor = backgroundColor;
        if (bufferField != null) {
            try {
                pixels = (byte[]) bufferField.get(bitmap);
            } catch (IllegalAccessException e) {
                //If we *can't* access it, then never try again.
                bufferField = null;
                pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            }
        } else {
            pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
    }

    private void syncPixels() {
        if (bufferField == null) {
            ((Buffer) pixelBuffer).rewind();
            bitmap.copyPixelsToBuffer(pixelBuffer);
            pixels = pixelBuffer.array();
        }
    }

    public void drawSource(PageSource pageSource, int currentPage) {
        width = pageSource.getWidth();
        height = pageSource.getHeight();
        pageSource.drawPage(canvas, currentPage);
        syncPixels();
    }

    void drawView(View view, int width, int height) {
        this.width = width;
        this.height = height;
        if (view.getBackground() == null) {
            // Clear the page, since the view doesn't have it's own background color.
            bitmap.eraseColor(backgroundColor);
        }
        final int save = canvas.save();
        if ((view.getScrollX() | view.getScrollY()) != 0) {
            // Shifts by the view's scroll so the visible content lands at the bitmap origin.
            // restoreToCount undoes the shift afterwards.
            canvas.translate(-view.getScrollX(), -view.getScrollY());
        }
        if (view instanceof PageContainer) {
            PageContainer container = (PageContainer) view;
            if (container.ensureChild()) {
                // If we had to create the view's child, we'll need to measure and layout
                // the child ourselves.  If it wasn't created, it may not be ready for it,
                // so we shouldn't touch it.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            // Drawing the child directly bypasses PageContainer.draw, so the page is captured even
            // when the container is not visible.
            container.drawChild(canvas);
        } else {
            view.draw(canvas);
        }
        canvas.restoreToCount(save);
        syncPixels();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getTransformedBitmap(Matrix matrix) {
        // Copies only the drawn region. It throws if no draw has happened yet, because width and
        // height are still 0.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public ByteBuffer getPixelBuffer() {
        // Returns null when no pixel array was ever obtained.
        return pixels != null ? ByteBuffer.wrap(pixels) : null;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean canHold(int requestedWidth, int requestedHeight) {
        // For example, a 1080×1920 bitmap can hold a 1080×1800 page but not a 1200×1800 page.
        return bitmap.getWidth() >= requestedWidth && bitmap.getHeight() >= requestedHeight;
    }
}
