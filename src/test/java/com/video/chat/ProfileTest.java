/*
 * Robolectric tests that open the profile editor from the launcher, through the splash and the
 * home screen's user-centre button, against ApiStubServer, which starts once per class. Album
 * picks go through AlbumDataTransformActivity. answerAlbum builds that relay, checks that it asked
 * for ACTION_PICK and feeds it a result. file and stillImages make the media retriever throw for
 * plain files and for the album's cached copies. Native graphics mode gives Bitmap real pixels for
 * the crop check. Every server-driven check polls through waitFor, and restart clears the stored
 * device account, the user, the activity stack and the app context.
 */
package com.video.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.controller.activity.user.AccountLogOutActivity;
import com.video.chat.controller.activity.user.FeedbackActivity;
import com.video.chat.controller.activity.user.UserInfoEditActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.album.receive.AlbumDataTransformActivity;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.upload.UploadCallback;
import com.video.chat.module.upload.UploadErrorCode;
import com.video.chat.module.upload.UploadModule;
import com.video.chat.module.upload.entity.UploadEntity;
import com.video.chat.test.ShadowForwardingOs;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.config.SDCardConfig;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Profile, photo, upload, feedback and account deletion, from the program's start and logged in, against the
 * API stand-in. The system album is the host's: each pick is answered here with an image file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, shadows = ShadowForwardingOs.class)
public class ProfileTest {
    /**
     * Holds the generated images and upload files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Initialised when JUnit creates the test instance, which happens for each test inside
     * Robolectric's environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by logInAndOpenProfile and read by text; every test starts from this screen.
     */
    private UserInfoEditActivity profile;

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    @Before
    public void logInAndOpenProfile() {
        // Logs in by device with no account argument, and the wait lasts until the user data
        // reports a login.
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LogoActivity.class, launcher).setup();
        // Advances the looper by 1100 ms so the splash has moved on to home before startedAfter
        // looks for it.
        idle(1100);
        // startedAfter skips any other activities started on the way, so only the HomeActivity
        // intent is built here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startedAfter(HomeActivity.class)).setup().get();
        home.findViewById(R.id.mIvHomeUserCenter).performClick();
        profile = Robolectric.buildActivity(UserInfoEditActivity.class, startedAfter(UserInfoEditActivity.class)).setup().get();
        // The nickname field starts empty and is filled when the profile has loaded; the tests
        // read it only after that.
        waitFor(() -> text(R.id.mEtUserInfoEditNickname).length() > 0);
    }

    @After
    public void restart() {
        // Blanks the stored device account, which login saved and accountDeletion reads back, so
        // it is not left over for the next test.
        HelperUtil.App().saveUserAccount("", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        UserDataManager.ins().clear();
        ActivityStack.exit();
        ((AbsApp) app).releaseAppContext();
    }

    @Test
    public void profile_showsTheUser_savedNicknameComesBackFromTheServer() {
        assertEquals(UserDataManager.ins().getNickname(), text(R.id.mEtUserInfoEditNickname));
        // A new device account gets a generated nickname beginning with "User".
        assertTrue(text(R.id.mEtUserInfoEditNickname).startsWith("User"));

        ((EditText) profile.findViewById(R.id.mEtUserInfoEditNickname)).setText("Nina Rose");
        profile.findViewById(R.id.mTvUserInfoEditSubmit).performClick();
        // the saved profile is loaded again from the server, which keeps the new nickname
        waitFor(() -> "Nina Rose".equals(UserDataManager.ins().getNickname()));
        // The field shows the nickname that came back from the server, not only the text typed in
        // before.
        assertEquals("Nina Rose", text(R.id.mEtUserInfoEditNickname));
        assertEquals(app.getString(R.string.str_operation_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photo_pickedImageIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        profile.findViewById(R.id.mFlUserInfoEditAvatarRoot).performClick();
        // Worked example: a 300 by 200 image whose centre square is x 50 to 249, which is exactly
        // the blue part between the two 50 px red bands.
        answerAlbum(Activity.RESULT_OK, image(300, 200));
        // Called after the pick, because only then has the album copied the image into its cache
        // folder.
        stillImages();
        profile.findViewById(R.id.mTvUserInfoEditSubmit).performClick();

        String files = ApiStubServer.getUrl() + "/files/";
        // The avatar changes only once the upload has finished and the profile is saved, at which
        // point it points into the server's files path.
        waitFor(() -> UserDataManager.ins().getAvatar().startsWith(files));
        Bitmap avatar;
        try (InputStream in = new URL(UserDataManager.ins().getAvatar()).openStream()) {
            avatar = BitmapFactory.decodeStream(in);
        }
        // the middle square of the picked image: the red side bands are cut off
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
        // Pixel x 2 of the cropped image came from x 52 of the source, just inside the blue area,
        // so blue shows that the red bands were cut.
        assertEquals(Color.BLUE, avatar.getPixel(2, 100));
    }

    @Test
    public void photo_cancelledPickChangesNothing() {
        String avatar = UserDataManager.ins().getAvatar();
        profile.findViewById(R.id.mFlUserInfoEditAvatarRoot).performClick();
        // A cancelled pick sends no data intent.
        Activity relay = answerAlbum(Activity.RESULT_CANCELED, null);
        assertTrue(relay.isFinishing());

        profile.findViewById(R.id.mTvUserInfoEditSubmit).performClick();
        // the saved profile is loaded again: waiting for it keeps that request from outliving the test
        ((EditText) profile.findViewById(R.id.mEtUserInfoEditNickname)).setText("");
        waitFor(() -> app.getString(R.string.str_operation_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> text(R.id.mEtUserInfoEditNickname).length() > 0);
        // The avatar read before the pick must be unchanged after the save.
        assertEquals(avatar, UserDataManager.ins().getAvatar());
    }

    @Test
    public void photo_pickScreenRecreatedWhileTheAlbumIsOpenCloses() {
        profile.findViewById(R.id.mFlUserInfoEditAvatarRoot).performClick();
        // The relay is built without answering the album, so its pick is still pending when it is
        // recreated.
        ActivityController<AlbumDataTransformActivity> relay = Robolectric.buildActivity(AlbumDataTransformActivity.class,
                startedAfter(AlbumDataTransformActivity.class)).setup();
        // the screen turns while the system album is open
        relay.recreate();
        assertTrue(relay.get().isFinishing());
    }

    @Test
    public void feedback_emptyTextIsRefused_topicTextAndPhotoArePosted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.mTvUserInfoEditFeedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, startedAfter(FeedbackActivity.class)).setup().get();

        // Submitting with no text shows the no-content toast and keeps the screen open.
        feedback.findViewById(R.id.tvSubmit).performClick();
        assertEquals(app.getString(R.string.feedback_no_content_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        RecyclerView topics = feedback.findViewById(R.id.questionRecyclerView);
        // Worked example: child 1 is the second topic row, and the server receives it as type "2".
        topics.getChildAt(1).findViewById(R.id.rootView).performClick();
        ((EditText) feedback.findViewById(R.id.beEditText)).setText("The video froze");
        feedback.findViewById(R.id.imgQuestion).performClick();
        // A 300 by 300 image, so no cropping is involved.
        answerAlbum(Activity.RESULT_OK, image(300, 300));
        stillImages();
        // a second tap on the same view within half a second counts as a repeat tap
        idle(600);
        feedback.findViewById(R.id.tvSubmit).performClick();

        // The screen finishes only after the post has succeeded.
        waitFor(feedback::isFinishing);
        List<JSONObject> received = ApiStubServer.feedbacks();
        // The server keeps running for the whole class and may hold posts from earlier tests, so
        // only the last one received is checked.
        JSONObject posted = received.get(received.size() - 1);
        assertEquals("2", posted.getString("type"));
        assertEquals("The video froze", posted.getString("reason"));
        assertTrue(posted.getString("photos").startsWith(ApiStubServer.getUrl() + "/files/"));
    }

    @Test
    public void accountDeletion_withAReason_deletesTheAccountAndReturnsToLogin() throws Exception {
        profile.findViewById(R.id.mTvUserInfoEditLogout).performClick();
        AccountLogOutActivity deletion = Robolectric.buildActivity(AccountLogOutActivity.class, startedAfter(AccountLogOutActivity.class)).setup().get();
        RecyclerView reasons = deletion.findViewById(R.id.reasonRecyclerView);
        // Child 2 is the third reason row; a reason must be chosen before submitting.
        reasons.getChildAt(2).findViewById(R.id.rootView).performClick();
        deletion.findViewById(R.id.tvSubmit).performClick();

        waitFor(() -> !UserDataManager.ins().isLogin());
        Intent login = startedAfter(LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK on the login intent removes the earlier screens from the task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(deletion.isFinishing());
        // the server deleted the account: logging in with it again is refused
        assertEquals(ErrorCodeConfig.HTTP_ACCOUNT_CANCELLED, loginErrno(HelperUtil.App().getUserAccount(LoginConfig.LoginType.DEVICE.FLAVOUR_CODE)));
    }

    /**
     * Posts a form-encoded login straight to the server, bypassing the app's client, and returns
     * the errno field of the JSON reply. HttpURLConnection's getInputStream throws for HTTP error
     * statuses, so the errno has to arrive in a success response.
     */
    private static int loginErrno(String device) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStubServer.getUrl() + "/api/account/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("provider=device&account=" + device).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("errno");
        }
    }

    @Test
    public void upload_severalFilesGoUpInOneRequest_aRefusedPutIsReportedAsFailure() throws Exception {
        // Three files of different lengths, so the byte comparison below would catch any mix-up
        // between them.
        File[] files = {file("first photo"), file("second photo, a little longer"), file("third")};
        Recorder several = new Recorder();
        VCSdk.upload().upload(profile, UploadModule.TYPE_ALBUM, several, files);
        waitFor(() -> !several.events.isEmpty());
        // Exactly one callback: a single success and no failure.
        assertEquals(List.of("succeed"), several.events);
        assertEquals(3, several.entities.length);
        // Each entity keeps the file at the same index it was given, and its url ends with that
        // index.
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], several.entities[i].file);
            // one upload id holds all three files, each readable at its own address
            assertEquals(ApiStubServer.getUrl() + "/files/" + several.uploadId + "/" + i, several.entities[i].url);
            try (InputStream in = new URL(several.entities[i].url).openStream()) {
                // Downloads each file back from the server and compares it byte for byte with what
                // was sent.
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), in.readAllBytes());
            }
        }

        File changed = file("announced content");
        Recorder refused = new Recorder();
        VCSdk.upload().upload(profile, UploadModule.TYPE_ALBUM, refused, changed);
        // changed after its size and MD5 were announced, so the upload URL refuses the PUT
        Files.write(changed.toPath(), " and more".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        waitFor(() -> !refused.events.isEmpty());
        // The refused PUT reaches the callback as ERROR_UNKNOWN and as the only event.
        assertEquals(List.of("failed " + UploadErrorCode.ERROR_UNKNOWN), refused.events);
    }

    /**
     * Collects upload callbacks so the test thread can read them once waitFor sees an event.
     * uploadId and entities are set before "succeed" is added, so they are ready when events is
     * not empty.
     */
    private static class Recorder implements UploadCallback {
        final List<String> events = new ArrayList<>();
        String uploadId;
        UploadEntity[] entities;

        @Override
        public void onUploadStarted() {
        }

        @Override
        public void onUploadProgressUpdated(int fileIndex, int fileCount, File file, long uploadIncrement,
                                            long currentFileUploadSize, long uploadedSize, long uploadSize) {
        }

        @Override
        public void onUploadSucceed(String uploadId, UploadEntity[] entities) {
            this.uploadId = uploadId;
            this.entities = entities;
            events.add("succeed");
        }

        @Override
        public void onUploadFailed(int errorCode) {
            events.add("failed " + errorCode);
        }
    }

    /** A file that is no media; the host's media retriever refuses it, as a device's does. */
    private File file(String content) throws Exception {
        // newFile gives each call a fresh, uniquely named file in the temporary folder.
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The exception is keyed by the file's absolute path, so it applies only to this file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getAbsolutePath()), new IllegalArgumentException());
        return file;
    }

    /** Answers the system album that the relay screen opened, as the user would. */
    private Activity answerAlbum(int result, File image) {
        AlbumDataTransformActivity relay = Robolectric.buildActivity(AlbumDataTransformActivity.class,
                startedAfter(AlbumDataTransformActivity.class)).setup().get();
        // The relay's pending startActivityForResult, which must be the system album pick.
        ShadowActivity.IntentForResult album = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // receiveResult delivers the answer to the relay as onActivityResult would. With no image
        // the data intent is null, as in a cancelled pick.
        shadowOf(relay).receiveResult(album.intent, result, image == null ? null : new Intent().setData(Uri.fromFile(image)));
        return relay;
    }

    /** The host's media retriever refuses the album's still images, as a device's does. */
    private static void stillImages() {
        // Registers every file now in the album cache, so it must run after a pick has copied its
        // image there.
        for (File file : new File(SDCardConfig.FILE_CACHE_ALBUM_IMAGE).listFiles()) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getAbsolutePath()), new IllegalArgumentException());
        }
    }

    /** A blue image with red bands 50 px wide at the left and right edges. */
    private File image(int width, int height) throws Exception {
        // Worked example for width 300: x 0 to 49 and x 250 to 299 are red, and x 50 to 249 are
        // blue, in every row.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 50; x++) {
                image.setPixel(x, y, Color.RED);
                image.setPixel(width - 1 - x, y, Color.RED);
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the pixel colours are kept
            // exactly.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The next started activity of this class, skipping any others started on the way. */
    private Intent startedAfter(Class<? extends Activity> cls) {
        // Consumes each recorded intent in order and discards those of other classes. It throws
        // once the queue runs out without a match.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (cls.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("nothing started, expected " + cls.getSimpleName());
    }

    private static void idle(long millis) {
        // Advances only the looper's clock, running the tasks that fall due, with no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the answers from the stand-in (on OkHttp's threads) are handled. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms sleep, about five seconds of real time. idle runs only the
        // tasks that are already due and does not move the clock forward.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks the condition once more after the loop, so a pass on the last round still counts.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
