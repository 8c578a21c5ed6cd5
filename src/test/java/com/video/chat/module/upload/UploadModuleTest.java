package com.video.chat.module.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.video.chat.AbsApp;
import com.video.chat.core.network.OwnRequest;
import com.video.chat.core.network.http.UserToken;
import com.video.chat.data.config.ServerConfig;
import com.video.chat.module.upload.entity.UploadEntity;
import com.video.http.HttpClientEx;
import com.video.http.client.HttpClientConfig;
import com.video.http.httpenum.HttpMethodEnum;
import com.yikt.tc.stub.server.ApiStubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The upload module (what VCSdk.upload() hands out) against the API stand-in, logged in through the app's
 * own request path: the pre-upload request, one PUT per file to the URL it returns, the confirming request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UploadModuleTest.ContextApp.class)
public class UploadModuleTest {
    /** Only hands its context to AbsApp, as the app does first thing. */
    public static class ContextApp extends AbsApp {
        @Override
        public void onCreate() {
            super.onCreate();
            initContext();
        }

        @Override
        protected void handleVideoChatMessage() {
        }
    }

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

    @Before
    public void logIn() throws Exception {
        ApiStubServer.start();
        ServerConfig.init("1.4.0", "tc");
        HttpClientEx.init(new HttpClientConfig().withHost(ServerConfig.getApiUrl()));
        List<JSONObject> user = new ArrayList<>();
        new OwnRequest.OwnRequestBuilder(app, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            protected void onRequestSuccess(JSONObject data) {
                user.add(data);
            }

            @Override
            protected void onRequestFailed(int errno, String errMsg) {
            }

            @Override
            protected JSONObject onParseData(JSONObject data) {
                return data;
            }
        }).interfaceName("/api/account/login").httpMethodEnum(HttpMethodEnum.POST).isShowToast(false)
                .param("provider", "device").param("account", UUID.randomUUID().toString()).buildOwn().enqueue();
        waitFor(() -> !user.isEmpty());
        assertTrue(UserToken.valid());
    }

    @Test
    public void severalFilesGoUpInOneRequest() throws Exception {
        File[] files = {file("first photo"), file("second photo, a little longer"), file("third")};
        new UploadModule().upload(app, UploadModule.TYPE_ALBUM, callback, files);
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
        new UploadModule().upload(app, UploadModule.TYPE_ALBUM, callback, photo);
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
        // the host's media retriever refuses a file that is no media, as a device's does
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getAbsolutePath()), new IllegalArgumentException());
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
