package com.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.image.imageloader.core.process.GaussianBlurProcessor;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ImageView imageView;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImageLoaderManager.initImageLoader(app, folder.newFolder("cache").getPath());
        imageView = new ImageView(app);
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void displaysAnImageFromAUrlInACircle() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(halfBlackHalfWhite()))));
            server.start(0);
            String url = server.url("/avatar.png").toString();

            ImageLoader.getInstance().displayImage(url, imageView,
                    ImageLoaderManager.getBuilder(android.R.drawable.ic_menu_gallery).displayer(new CircleBitmapDisplayer()).build());

            Drawable drawable = awaitDrawable(d -> d instanceof CircleBitmapDisplayer.CircleDrawable);
            assertEquals(1, server.getRequestCount());
            assertEquals("/avatar.png", server.takeRequest().getPath());
            // a circle: the corners stay clear, the middle shows the image
            Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 40, 40);
            drawable.draw(new Canvas(shown));
            assertEquals(Color.TRANSPARENT, shown.getPixel(1, 1));
            assertEquals(Color.BLACK, shown.getPixel(10, 20));
            assertEquals(Color.WHITE, shown.getPixel(30, 20));
        }
    }

    @Test
    public void displaysAFileBlurred() throws Exception {
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(halfBlackHalfWhite()));
        }

        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getPath()), imageView,
                ImageLoaderManager.getBuilder()
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .postProcessor(new GaussianBlurProcessor(app, 24))
                        .build());

        Bitmap shown = ((BitmapDrawable) awaitDrawable(d -> d instanceof BitmapDrawable)).getBitmap();
        // the black and white halves run into each other at the edge between them
        int edge = Color.red(shown.getPixel(19, 20));
        assertTrue("edge " + edge, edge > 0 && edge < 255);
        assertEquals(40, shown.getWidth());
    }

    static Bitmap halfBlackHalfWhite() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The loader decodes on its own threads and sets the result on the main thread. */
    private Drawable awaitDrawable(Predicate<Drawable> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && done.test(drawable)) {
                return drawable;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no image displayed, drawable: " + imageView.getDrawable());
    }
}
