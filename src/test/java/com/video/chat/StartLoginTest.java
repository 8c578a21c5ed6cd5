/*
 * Drives the app under Robolectric from launch through sign-in, splash routing and forced logouts,
 * with the API served by ApiStubServer, which is started once for the class. Before each test the
 * cached user and the saved device account are cleared. open() records every activity it builds,
 * so restart() can destroy them newest first, exit the activity stack and release the application
 * context. Replies arrive on background threads, so waitFor keeps running the main looper until a
 * condition holds, while idle moves the looper clock forward for timed steps such as the splash
 * delay. assertStarted consumes the application's queue of started intents, so each check is tied
 * to the order in which screens were launched.
 */
package com.video.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.tencent.imsdk.v2.V2TIMManager;
import com.video.chat.controller.activity.BrowserActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.controller.jsweb.MainWebActivity;
import com.video.chat.core.network.http.UserToken;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.login.thirdplatform.ThirdPlatFormLoginTransformActivity;
import com.video.chat.module.push.PushManager;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.Base64Util;
import com.video.chat.util.event.EventProxy;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start and login jobs, from the program's start: Robolectric creates the manifest's App, which
 * runs BaseApplication's setup against the API stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    /**
     * The Application Robolectric built for the current test; restart casts it to AbsApp, so the
     * manifest's application class has to extend AbsApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order open built them; restart walks the list backwards so the newest
     * screen is torn down first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Also lets the first App of this class start as a new process, whatever an earlier test class's App left. */
    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    /** Every job here starts as a new user, whatever an earlier test left logged in or saved. */
    @Before
    public void newUser() {
        // Drop the cached user and blank the saved device account; the device login test checks
        // that the account is non-empty afterwards, which proves something only because it starts
        // empty.
        UserDataManager.ins().clear();
        HelperUtil.App().saveUserAccount("", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
    }

    /**
     * Closes the screens this test opened and ends the process state as BaseApplication.restartApp
     * does, so the next App starts anew.
     */
    @After
    public void restart() {
        // Each controller went through setup, which leaves it resumed, so it is paused before it
        // is stopped and destroyed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        ActivityStack.exit();
        ((AbsApp) app).releaseAppContext();
    }

    @Test
    public void start_newUserReachesLoginAfterSplash_savedLoginReachesHomeOrThePushTarget() {
        // Splash timing, traced: nothing has started after 900 ms and login has started by 1100
        // ms, so with no saved login the splash hands on somewhere inside that window.
        Activity logo = launch();
        idle(900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        assertStarted(LoginActivity.class);
        assertTrue(logo.isFinishing());

        // Log in through LoginManager directly rather than through the screen, then start again
        // from the launcher: with a saved login the splash goes to home instead of login.
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        launch();
        idle(1100);
        // assertStarted returns the intent it consumed, so the action check applies to the home
        // intent the splash built.
        assertEquals(Intent.ACTION_MAIN, assertStarted(HomeActivity.class).getAction());

        // started from a push notification: its jump data goes on to BrowserActivity, home beneath
        Intent push = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The body extra is Base64 of a JSON jump target; the check below shows it reaches
        // BrowserActivity as the data string still encoded, not decoded by the splash.
        push.putExtra("body", Base64Util.encode("{\"target\":\"app\",\"url\":\"homepage\",\"data\":{}}"));
        open(LogoActivity.class, push);
        idle(1100);
        Intent link = assertStarted(BrowserActivity.class);
        assertEquals(push.getStringExtra("body"), link.getDataString());
        // getIntExtra falls back to 0 here, so this fails if the splash leaves the extra out.
        assertEquals(1, link.getIntExtra("hyper_link_always_open_main_page", 0));
    }

    @Test
    public void deviceLogin_refusedWithoutTerms_thenSavesUserAndTokenAndOpensHome() {
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        // The terms box starts accepted (the ban test logs in without touching it), so this first
        // click withdraws acceptance and the login below is refused.
        login.get().findViewById(R.id.ivSelectView).performClick();
        login.get().findViewById(R.id.tvLogin).performClick();
        idle(500);
        assertEquals(app.getString(R.string.login_privacy_hint), dialogTexts().get(0));
        assertFalse(UserDataManager.ins().isLogin());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second click accepts the terms again, so this login goes through to the server.
        login.get().findViewById(R.id.ivSelectView).performClick();
        login.get().findViewById(R.id.tvLogin).performClick();
        waitFor(() -> UserDataManager.ins().isLogin());
        // A successful device login stores both the user and a valid token, and saves the device
        // account under the device flavour code.
        assertTrue(UserToken.valid());
        assertTrue(UserDataManager.ins().getNickname().startsWith("User"));
        assertFalse(HelperUtil.App().getUserAccount(LoginConfig.LoginType.DEVICE.FLAVOUR_CODE).isEmpty());
        // success relaunches the login screen on top, which hands on to home
        login.newIntent(assertStarted(LoginActivity.class));
        assertTrue(assertStarted(HomeActivity.class).getBooleanExtra("first_login", false));
    }

    @Test
    public void googleLogin_cancelledStaysLoggedOut_chosenAccountLogsInWithGoogle() {
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        Activity signIn = googleSignIn(login.get(), false);
        idle(500);
        assertTrue(signIn.isFinishing());
        assertFalse(UserDataManager.ins().isLogin());

        // Sets the account the next accepted sign-in returns; its email is what gets saved under
        // the Google flavour code.
        GoogleSignIn.setNextAccount("g-7", "Gina", "gina@example.com", null);
        googleSignIn(login.get(), true);
        waitFor(() -> UserDataManager.ins().isLogin());
        assertEquals("gina@example.com", HelperUtil.App().getUserAccount(LoginConfig.LoginType.GOOGLE.FLAVOUR_CODE));
    }

    @Test
    public void termsAndPrivacyLinks_openTheStandInPages() {
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        // Each link starts MainWebActivity with a url built on the stub server's base address, so
        // in this run the app's server address is the stub's.
        login.get().findViewById(R.id.tvTerms).performClick();
        Intent terms = assertStarted(MainWebActivity.class);
        assertEquals(ApiStubServer.getUrl() + "/static/agreement.html", terms.getStringExtra("url"));
        login.get().findViewById(R.id.tvPrivacy).performClick();
        Intent privacy = assertStarted(MainWebActivity.class);
        assertEquals(ApiStubServer.getUrl() + "/static/privacy.html", privacy.getStringExtra("url"));
    }

    @Test
    public void logoutErrno_clearsUserAndRaisesEvent_banErrno_showsBanDialogFirst() throws Exception {
        // Collects the id of every user-logout event raised from here on; the ban part relies on
        // none arriving while its dialog is open.
        List<Integer> events = new ArrayList<>();
        EventProxy.addEventListener((source, id, args) -> events.add(id), IMOutEventConstant.EVENT_USER_LOGOUT);

        // logged in elsewhere (400111): the next answer logs this device out
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        // Logs the same device account in again straight at the server, outside the app.
        loginElsewhere(HelperUtil.App().getUserAccount(LoginConfig.LoginType.DEVICE.FLAVOUR_CODE));
        // Binding a push token serves only as a request made with the old token; its answer
        // carries the logged-elsewhere error.
        PushManager.bindPushToken(app, PushManager.PushType.VENDOR_FCM, "push-token");
        waitFor(() -> !events.isEmpty());
        assertFalse(UserDataManager.ins().isLogin());
        assertEquals("", UserToken.get());

        // banned (400110): the dialog with the ban text shows, and closing it logs out
        events.clear();
        // Saves the account the stub server answers with the ban error, so the login button logs
        // in as it; the terms box is left accepted, as it starts.
        HelperUtil.App().saveUserAccount("banned-device", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        login.get().findViewById(R.id.tvLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().get(0).startsWith("This account is banned until"));
        // No logout event has been raised while the ban dialog is open; only confirming it raises
        // one, and exactly one.
        assertTrue(events.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.universalDialog_tv_confirm).performClick();
        assertEquals(1, events.size());
    }

    @Test
    public void forcedLogout_fromHome_opensLogin_sayingSoOnlyWhenSignedInElsewhere() throws Exception {
        // the server refuses the token (the account logged in again elsewhere): home hands on to login
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        loginElsewhere(HelperUtil.App().getUserAccount(LoginConfig.LoginType.DEVICE.FLAVOUR_CODE));
        launch();
        idle(1100);
        // Home is built from the intent the splash started, so its startup requests run with the
        // refused token.
        open(HomeActivity.class, assertStarted(HomeActivity.class));
        waitFor(() -> !UserDataManager.ins().isLogin());
        Intent login = assertStarted(LoginActivity.class);
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK, so the screens of the
        // logged-out session are cleared beneath it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        open(LoginActivity.class, login);
        assertNull(ShadowDialog.getLatestDialog());

        // the same user signs in to IM on another client: login, with the dialog that says so
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        launch();
        idle(1100);
        open(HomeActivity.class, assertStarted(HomeActivity.class));
        // The app signs in to IM only after home opens, and asynchronously, so the test waits for
        // a logged-in IM user before kicking it from another client.
        waitFor(() -> V2TIMManager.getInstance().getLoginUser() != null);
        V2TIMManager.loginOtherClient(V2TIMManager.getInstance().getLoginUser());
        waitFor(() -> !UserDataManager.ins().isLogin());
        open(LoginActivity.class, assertStarted(LoginActivity.class));
        assertEquals(app.getString(R.string.account_force_offline_login_out), dialogTexts().get(0));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher entry is LogoActivity, so these tests start where a
        // device does.
        assertEquals(LogoActivity.class.getName(), launcher.getComponent().getClassName());
        return open(LogoActivity.class, launcher).get();
    }

    /** Opens the Google sign-in relay and answers its sign-in as the user would: cancelled or with the chosen account. */
    private Activity googleSignIn(LoginActivity login, boolean chosen) {
        // The Google button starts the relay screen, which is built here from that very intent;
        // the relay then starts the sign-in screen for a result.
        login.findViewById(R.id.llGoogleLogin).performClick();
        Activity relay = open(ThirdPlatFormLoginTransformActivity.class,
                assertStarted(ThirdPlatFormLoginTransformActivity.class)).get();
        Intent signIn = shadowOf(relay).getNextStartedActivityForResult().intent;
        // On acceptance the request intent itself is handed back as the result data; on cancel no
        // data comes back.
        shadowOf(relay).receiveResult(signIn, chosen ? Activity.RESULT_OK : Activity.RESULT_CANCELED, chosen ? signIn : null);
        return relay;
    }

    private static void loginElsewhere(String device) throws Exception {
        // A plain form POST to the stub's login endpoint; only the status code is checked and the
        // body is never read.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStubServer.getUrl() + "/api/account/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("provider=device&account=" + device).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private Intent assertStarted(Class<? extends Activity> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so calls to
        // assertStarted have to follow the order in which screens were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> dialogTexts() {
        // Reads only the latest dialog's content text, and throws if no dialog was shown; the list
        // always holds exactly one entry.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) dialog.findViewById(R.id.universalDialog_tv_content)).getText().toString());
        return texts;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due on the way,
        // so delays pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the answers from the stand-in (on OkHttp's threads) are handled. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds, each running pending main-looper tasks and then sleeping 20 ms
        // (about five seconds of real time), so replies from background threads can post back; the
        // condition is checked once more before failing.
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
