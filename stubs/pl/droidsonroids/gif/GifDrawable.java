// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose GIF decoder is native and does not load on the JVM:
// shows the GIF's first frame, decoded by the platform, with rounded corners; it does not animate, so no loop ends.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends BitmapDrawable {
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private float cornerRadius;
    private int loopCount;
    private boolean recycled;

    GifDrawable(String filePath) throws IOException {
        super(null, decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + filePath);
        }
        return bitmap;
    }

    /**
     * Only stored here and never read, unlike the library, where it sets how many times the
     * animation loops.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        getPaint().setShader(cornerRadius > 0 ? new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        invalidateSelf();
    }

    /**
     * Listeners are stored but never called, unlike the library, which notifies them each time an
     * animation loop ends.
     */
    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        recycled = true;
        getBitmap().recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        if (recycled) {
            return;
        }
        if (cornerRadius > 0) {
            canvas.drawRoundRect(new RectF(getBounds()), cornerRadius, cornerRadius, getPaint());
        } else {
            super.draw(canvas);
        }
    }
}
