// Stand-in for androidx.renderscript (RenderScript support library, not on Maven Central): plain Java on the bitmap's pixels.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
