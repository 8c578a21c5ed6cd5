// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose GIF decoder is native and does not load on the JVM.
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifDrawableBuilder {
    private String path;

    public GifDrawableBuilder from(String filePath) {
        path = filePath;
        return this;
    }

    public GifDrawable build() throws IOException {
        if (path == null) {
            throw new IOException("Source is not set");
        }
        return new GifDrawable(path);
    }
}
