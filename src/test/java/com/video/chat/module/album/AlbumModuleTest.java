package com.video.chat.module.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.module.album.receive.AlbumDataTransformActivity;
import com.video.chat.test.ShadowForwardingOs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Album pick through the relay screen; the system album is answered here with an image file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowForwardingOs.class)
public class AlbumModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FragmentActivity host;
    private File picked;
    private String outcome = "";

    private final AlbumCallback callback = new AlbumCallback() {
        @Override
        public void onSelectSucceed(File file) {
            picked = file;
            outcome += "succeed";
        }

        @Override
        public void onSelectFailed(int errNo) {
            outcome += "failed " + errNo;
        }

        @Override
        public void onSelectCanceled() {
            outcome += "canceled";
        }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Opens the relay screen for a square pick and returns it with its system album request. */
    private AlbumDataTransformActivity pick() {
        new AlbumModule().selectSingleImageFromSystemAlbum(host, AlbumModule.TYPE_SQUARE, callback);
        Intent relay = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AlbumDataTransformActivity.class, relay).setup().get();
    }

    @Test
    public void pickedImageIsCroppedToTheMiddleSquare() throws Exception {
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 50; x++) {
                image.setPixel(x, y, Color.RED);
                image.setPixel(299 - x, y, Color.RED);
            }
        }
        File file = folder.newFile("pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AlbumDataTransformActivity relay = pick();
        ShadowActivity.IntentForResult album = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(relay).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals("succeed", outcome);
        assertTrue(relay.isFinishing());
        Bitmap cropped = BitmapFactory.decodeFile(picked.getPath());
        assertNotNull(cropped);
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        // the red side bands are cut off
        assertEquals(Color.BLUE, cropped.getPixel(2, 100));
        assertEquals(Color.BLUE, cropped.getPixel(197, 100));
    }

    @Test
    public void cancelledPickReportsCancelAndWritesNothing() {
        AlbumDataTransformActivity relay = pick();
        ShadowActivity.IntentForResult album = shadowOf(relay).getNextStartedActivityForResult();
        shadowOf(relay).receiveResult(album.intent, Activity.RESULT_CANCELED, null);

        assertEquals("canceled", outcome);
        assertNull(picked);
        assertTrue(relay.isFinishing());
    }
}
