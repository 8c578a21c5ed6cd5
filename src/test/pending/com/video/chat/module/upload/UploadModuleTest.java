package com.video.chat.module.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.video.chat.AbsApp;
import com.video.chat.App;
import com.video.chat.VCSdk;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.upload.entity.UploadEntity;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ActivityStack;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * VCSdk.upload() from the started, logged-in program against the API stand-in: the pre-upload request,
 * one PUT per file to the URL it returns, and the confirming request.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private String uploadId;
    private UploadEntity[] uploaded;

    private final UploadCallback callback = new UploadCallback() {
        @Override
        public void onUploadStarted() {
        }

        @Override
        public void onUploadProgressUpdated(int fileIndex, int fileCount, File file, long uploadIncrement,
                                            long currentFileUploadSize, long uploadedSize, long uploadSize) {
        }

        @Override
        public void onUploadSucceed(String id, UploadEntity[] entities) {
            uploadId = id;
            uploaded = entities;
            events.add("succeed");
        }

        @Override
        public void onUploadFailed(int errorCode) {
            events.add("failed " + errorCode);
        }
    };

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    @Before
    public void logIn() {
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
    }

    @After
    public void restart() {
        HelperUtil.App().saveUserAccount("", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        UserDataManager.ins().clear();
        ActivityStack.exit();
        ((AbsApp) app).releaseAppContext();
    }

    @Test
    public void severalFilesGoUpInOneRequest() throws Exception {
        File[] files = {file("first photo"), file("second photo, a little longer"), file("third")};
        VCSdk.upload().upload(app, UploadModule.TYPE_ALBUM, callback, files);
        waitFor(() -> !events.isEmpty());

        assertEquals(List.of("succeed"), events);
        assertEquals(3, uploaded.length);
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], uploaded[i].file);
            // one upload id holds all three files, each readable at its own address
            assertEquals(ApiStubServer.getUrl() + "/files/" + uploadId + "/" + i, uploaded[i].url);
            try (InputStream in = new URL(uploaded[i].url).openStream()) {
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void refusedPutReportsTheFailure() throws Exception {
        File photo = file("announced content");
        VCSdk.upload().upload(app, UploadModule.TYPE_ALBUM, callback, photo);
        // changed after its size and MD5 were announced, so the upload URL refuses the PUT
        try (FileOutputStream out = new FileOutputStream(photo, true)) {
            out.write(" and more".getBytes(StandardCharsets.UTF_8));
        }
        waitFor(() -> !events.isEmpty());

        assertEquals(List.of("failed " + UploadErrorCode.ERROR_UNKNOWN), events);
    }

    private File file(String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until the answers from the stand-in (on OkHttp's threads) are handled. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
