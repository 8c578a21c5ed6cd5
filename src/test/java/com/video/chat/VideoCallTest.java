/*
 * Drives video calls end to end under Robolectric, with native graphics so Canvas drawing into a
 * Surface actually runs. Each test starts logged in by device and sitting on home, with the app's
 * IM signed in and a second IM client signed in as the anchor. The anchor's side is played through
 * direct HTTP calls to ApiStubServer, using a token from loginAnchor, and through messages from
 * that client. Results are read back from the server's recorded calls and reports, which persist
 * across the class's tests until the server stops after the class. After each test the anchor ends
 * any call left open, the saved account and the user are cleared, IM is stopped and the
 * application context is released.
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
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageManager;
import com.video.chat.controller.activity.chatvideo.ChatVideoActivity;
import com.video.chat.controller.activity.chatvideo.VideoChatNotifyProcessActivity;
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.agora.AgoraRtcConfig;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.report.projection.MediaProjectionService;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ActivityStack;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The video call jobs from the program's start, logged in by device: outgoing and incoming calls
 * against the API and Agora stand-ins, the in-call chat through the IM stand-in, and the report
 * with its screenshot. The other side (anchor 1001 of the stand-in's seed) is played through the
 * API and a second IM client; the screen projection is the host's part, played by HostProjection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, shadows = {VideoCallTest.HostProjection.class, VideoCallTest.HostMediaRetriever.class})
public class VideoCallTest {
    // The anchor's user id: the callee of outgoing calls, the IM user its client logs in as, and
    // the suffix of its device account name.
    private static final int ANCHOR = 1001;

    private final Application app = RuntimeEnvironment.getApplication();
    // Home as built in startLoggedIn; it serves as the context that opens the outgoing call
    // screen.
    private Activity home;
    /** The anchor's IM client, logged in on the stand-in's hub. */
    private V2TIMMessageManager anchorIm;

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    @AfterClass
    public static void stopApiServer() {
        // The server lives for the whole class, so calls and reports recorded by earlier tests are
        // still listed; the refused-capture test counts them first.
        ApiStubServer.stop();
    }

    @Before
    public void startLoggedIn() {
        // Logs in by device, then takes the launcher path: the splash, a 1.1 s advance past its
        // delay, and home built from the intent the splash started.
        new LoginManager(app).login(LoginConfig.LoginType.DEVICE);
        waitFor(() -> UserDataManager.ins().isLogin());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LogoActivity.class, launcher).setup();
        idle(1100);
        home = Robolectric.buildActivity(HomeActivity.class, assertStarted(HomeActivity.class)).setup().get();
        // The anchor's IM client logs in under the anchor's id as a string, and sendCallStart and
        // the chat test reuse it.
        anchorIm = V2TIMManager.loginOtherClient(String.valueOf(ANCHOR));
        // as SdkInitializer signs a saved login into IM when the program starts
        IMManagerVideo.instance().autoLogin();
        waitFor(() -> IMManagerVideo.instance().isLogin());
    }

    /** Calls a test leaves running are ended by the anchor, so the next test finds it free. */
    @After
    public void restart() throws Exception {
        // Any call still without a brokenType is ended with stopChat by the anchor, which is
        // logged in again for each such call.
        for (JSONObject call : ApiStubServer.calls()) {
            if (call.getString("brokenType").isEmpty()) {
                api(loginAnchor(), "PUT", "/api/chat/session/result", "chatId=" + call.getString("chatId") + "&reason=stopChat");
            }
        }
        HelperUtil.App().saveUserAccount("", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        UserDataManager.ins().clear();
        // the process ends here: no IM client of this run listens on the stand-in's hub any more
        IMManagerVideo.instance().stop();
        // Runs whatever stopping IM posted to the main looper before the activity stack is exited
        // and the context released.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityStack.exit();
        ((AbsApp) app).releaseAppContext();
    }

    @Test
    public void outgoingCall_createsTheSession_startsWhenTheAnchorJoins_hangUpReportsTheReason() throws Exception {
        // ChatVideoActivity.open only starts the call screen; the screen is then built from that
        // started intent.
        ChatVideoActivity.open(home, AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL, anchor());
        ActivityController<ChatVideoActivity> call = Robolectric.buildActivity(ChatVideoActivity.class,
                assertStarted(ChatVideoActivity.class)).setup();
        // Advances 5.1 seconds of looper time, so the call screen's delayed steps run without real
        // waiting.
        idle(5100);
        // the session's price shows once the app has it
        waitFor(() -> call.get().findViewById(R.id.mTvVideoCallPrice).getVisibility() == View.VISIBLE);
        JSONObject session = lastCall();
        // The server recorded this user as caller and the anchor as callee; startTime stays 0
        // until the anchor joins.
        assertEquals(UserDataManager.ins().getUserIdInt(), session.getInt("caller"));
        assertEquals(ANCHOR, session.getInt("callee"));
        assertEquals(0, session.getLong("startTime"));

        // Plays the anchor joining the Agora channel; the app then starts the chat, and the server
        // gives the session a startTime.
        RtcEngine.remoteUserJoined(ANCHOR);
        // the call panel shows once the chat has started
        waitFor(() -> call.get().findViewById(R.id.mTvVideoCallingHangUp) != null);
        assertTrue(lastCall().getLong("startTime") > 0);
        View hangUp = call.get().findViewById(R.id.mTvVideoCallingHangUp);

        hangUp.performClick();
        // lastCall's brokenType is read with optString while waiting, so a session that has not
        // ended yet reads as empty instead of throwing.
        waitFor(() -> !lastCall().optString("brokenType").isEmpty());
        assertEquals("stopChat", lastCall().getString("brokenType"));
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void outgoingCall_tooLittleGold_isRefusedAndOpensTheRechargeDialog() {
        // anchor 1005 asks 120 gold a minute, a new user has 100
        ChatVideoActivity.open(home, AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL, new BaseUserEntity(1005, "Ana", "", 2, 24, "PH", "anchor", "en"));
        Robolectric.buildActivity(ChatVideoActivity.class, assertStarted(ChatVideoActivity.class)).setup();
        idle(5100);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Gold not enough, please top up",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.universalDialog_tv_content)).getText().toString());
        // Confirming the refusal opens the recharge dialog, told apart by its get-gold view; 100
        // ms lets it show.
        ShadowDialog.getLatestDialog().findViewById(R.id.universalDialog_tv_confirm).performClick();
        idle(100);
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertTrue(recharge.isShowing());
        assertNotNull(recharge.findViewById(R.id.topUpResultDialog_tv_getGold));
    }

    @Test
    public void incomingCall_checkedChatIdOpensTheCallScreen_expiredOneDoesNot() throws Exception {
        String anchorToken = loginAnchor();
        // The anchor creates the session through the API with this user as callee, as its own
        // client would when placing a call.
        JSONObject session = api(anchorToken, "POST", "/api/chat/session", "callee=" + UserDataManager.ins().getUserIdInt());
        sendCallStart(session);
        // The first message yields a call screen intent that carries the session's chat id and
        // source 0.
        Intent call = openNotifiedCall();
        assertEquals(session.getString("chatId"), call.getStringExtra("chat_id"));
        assertEquals(0, call.getIntExtra("source", -1));

        // the anchor gives up before the message is handled: the chat id is no longer available
        api(anchorToken, "PUT", "/api/chat/session/result", "chatId=" + session.getString("chatId") + "&reason=cancelChat");
        // The same message sent again after the cancel: the relay checks the chat id, finds it
        // unavailable and finishes without starting the call screen.
        sendCallStart(session);
        // peekNextStartedActivity waits for the relay's intent without consuming it, so
        // assertStarted below still finds it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity relay = Robolectric.buildActivity(VideoChatNotifyProcessActivity.class,
                assertStarted(VideoChatNotifyProcessActivity.class)).setup().get();
        waitFor(relay::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anchorHangsUp_theCallScreenCloses() throws Exception {
        String anchorToken = loginAnchor();
        ChatVideoActivity call = acceptIncomingCall(anchorToken);

        // The call is ended through the API alone; the call screen learns of it on its own and
        // finishes.
        api(anchorToken, "PUT", "/api/chat/session/result", "chatId=" + lastCall().getString("chatId") + "&reason=stopChat");
        waitFor(call::isFinishing);
    }

    @Test
    public void goldRunsLow_theBuyPromptShows_runOut_theServerEndsTheCallAndTopUpOpens() throws Exception {
        // anchor 1001 asks 60 gold a minute: a new user's 100 pay the first minute, not the second
        ChatVideoActivity call = acceptIncomingCall(loginAnchor());
        // Traced: 100 gold pays the first 60-gold minute and leaves 40, short of the next, so the
        // buy prompt shows during the first minute.
        waitFor(() -> call.findViewById(R.id.mLlVideoCallingBuyRoot).getVisibility() == View.VISIBLE);

        // passMinute charges the next minute at once: the 40 left cannot pay it, so the server has
        // already ended the call with goldNotEnough when the assertion runs.
        ApiStubServer.passMinute();
        assertEquals("goldNotEnough", lastCall().getString("brokenType"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.topUpResultDialog_tv_getGold));
    }

    @Test
    public void inCallChat_typedTextReachesTheOtherSideAndShowsInTheCall() throws Exception {
        List<String> received = new ArrayList<>();
        // The listener is added before the call so it catches what the app sends during it; each
        // custom payload is decoded as UTF-8 text holding JSON.
        anchorIm.addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                received.add(new String(msg.getCustomElem().getData(), StandardCharsets.UTF_8));
            }
        });
        ChatVideoActivity call = acceptIncomingCall(loginAnchor());

        // The input button opens a dialog; its send button delivers the text to the anchor over IM
        // as content.text of a JSON message.
        call.findViewById(R.id.mTvVideoCallingInput).performClick();
        idle(100);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.mEtInput)).setText("hello from the call");
        input.findViewById(R.id.mFlInputSend).performClick();
        waitFor(() -> !received.isEmpty());
        assertEquals("hello from the call", new JSONObject(received.get(0)).getJSONObject("content").getString("text"));
        RecyclerView list = ((PullToRefreshRecyclerView) call.findViewById(R.id.mRvVideoCallingMessage)).getRefreshableView();
        // The sent message also lands in the call's own message list, which then holds exactly one
        // item.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void report_listsTheConfigReasons_capturesUploadsAndPostsTheReport() throws Exception {
        ChatVideoActivity call = acceptIncomingCall(loginAnchor());
        // Position 1 picks the second reason, which the report posts as type 2; the refused test
        // picks position 0 and posts type 1.
        Intent ask = submitReport(call, 1);

        // the host asks the user and hands back the projection
        shadowOf(call).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", grantedProjection()));
        idle(600);
        waitFor(() -> !ApiStubServer.reports().isEmpty());
        JSONObject report = ApiStubServer.reports().get(0);
        assertEquals(String.valueOf(ANCHOR), report.getString("uid"));
        assertEquals("2", report.getString("type"));
        // photos holds the uploaded screenshot's address under the stub's files path, so the
        // capture was uploaded before the report was posted.
        assertTrue(report.getString("photos").startsWith(ApiStubServer.getUrl() + "/files/"));
    }

    @Test
    public void report_captureRefused_isPostedWithoutAPhoto() throws Exception {
        ChatVideoActivity call = acceptIncomingCall(loginAnchor());
        // Reports from earlier tests of the class stay on the server, so the new report is looked
        // up at this index.
        int before = ApiStubServer.reports().size();
        Intent ask = submitReport(call, 0);

        shadowOf(call).receiveResult(ask, Activity.RESULT_CANCELED, null);
        waitFor(() -> ApiStubServer.reports().size() > before);
        JSONObject report = ApiStubServer.reports().get(before);
        assertEquals("1", report.getString("type"));
        // A refused capture still posts the report, only without a photos field.
        assertFalse(report.has("photos"));
    }

    /** Opens the report panel of the call, picks the reason at position and submits; returns the capture request. */
    private Intent submitReport(ChatVideoActivity call, int position) {
        // Binding to MediaProjectionService is answered with this instance's binder, so the call
        // screen connects to a real service object.
        MediaProjectionService service = Robolectric.setupService(MediaProjectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaProjectionService.class),
                service.onBind(null));
        call.findViewById(R.id.mRtcIvQa).performClick();
        idle(100);
        Dialog panel = ShadowDialog.getLatestDialog();
        RecyclerView reasons = panel.findViewById(R.id.mRvReport);
        // the reasons of the config's report enum
        assertEquals(3, reasons.getAdapter().getItemCount());
        // Without a measure and a layout the RecyclerView creates no item views, and
        // findViewHolderForAdapterPosition would return null.
        reasons.measure(0, 0);
        reasons.layout(0, 0, 1000, 1000);
        reasons.findViewHolderForAdapterPosition(position).itemView.performClick();
        panel.findViewById(R.id.mTvReportSubmit).performClick();
        idle(100);
        // Submitting starts the capture request for a result; its intent is returned so the test
        // can answer it.
        return shadowOf(call).getNextStartedActivityForResult().intent;
    }

    // ------------------------------------------------------------------ the other side

    private static BaseUserEntity anchor() {
        return new BaseUserEntity(ANCHOR, "Lina", "", 2, 23, "PH", "anchor", "en");
    }

    private static String loginAnchor() throws Exception {
        // Device login made straight at the server for the anchor's own account name.
        HttpURLConnection c = post("/api/account/login", null, "provider=device&account=anchor-device-" + ANCHOR);
        assertEquals(200, c.getResponseCode());
        // The Authorizetoken header value is URL-safe Base64 encoded before use; that encoded form
        // is what api sends as authorize-token.
        return Base64.getUrlEncoder().encodeToString(c.getHeaderField("Authorizetoken").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject api(String token, String method, String path, String form) throws Exception {
        // POST goes through post(); any other method opens the connection here and sets the
        // method, the token header and the form body.
        HttpURLConnection c = "POST".equals(method) ? post(path, token, form) : (HttpURLConnection) new URL(ApiStubServer.getUrl() + path).openConnection();
        if (!"POST".equals(method)) {
            c.setRequestMethod(method);
            c.setRequestProperty("authorize-token", token);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The delimiter matches only at the start of input, so next() returns the whole response
        // body at once.
        JSONObject envelope = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // Fails with the whole envelope as the message unless errno is 0, then returns only its
        // data object.
        assertEquals(envelope.toString(), 0, envelope.getInt("errno"));
        return envelope.getJSONObject("data");
    }

    private static HttpURLConnection post(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStubServer.getUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The token header is optional: the login request goes without one.
        if (token != null) c.setRequestProperty("authorize-token", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** The call-start message the anchor's side sends over IM, in the form the app's parser reads. */
    private void sendCallStart(JSONObject session) throws Exception {
        // Session fields are copied as the server returned them, so the chat id and expiry the app
        // checks match the server's record.
        JSONObject data = new JSONObject().put("chatId", session.getString("chatId")).put("token", session.getString("token"))
                .put("videoSalary", session.getInt("videoSalary")).put("videoSalaryUnit", session.getString("videoSalaryUnit"))
                .put("chatSalary", session.getInt("chatSalary")).put("chatSalaryUnit", session.getString("chatSalaryUnit"))
                .put("expireAt", session.getLong("expireAt"));
        // The anchor's entity goes in as sender, so the app sees the call coming from the anchor.
        JSONObject message = new JSONObject().put("minIMVersion", 1).put("action", "CHAT_PRIVATE").put("client", "server")
                .put("sendTime", System.currentTimeMillis()).put("sender", anchor().toBaseJsonObject())
                .put("content", new JSONObject().put("type", 2).put("text", "Video call").put("data", data));
        // Sent as a custom message to this user's id as a string.
        anchorIm.sendMessage(anchorIm.createCustomMessage(message.toString().getBytes(StandardCharsets.UTF_8)),
                String.valueOf(UserDataManager.ins().getUserIdInt()), null, 0, false, null, null);
    }

    /** The notified call reaches VideoChatNotifyProcessActivity, which checks the chat id and opens the call. */
    private Intent openNotifiedCall() {
        // Each message leads to two starts: first the relay screen, then the call screen once the
        // relay has checked the chat id; peeking waits without consuming either.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity relay = Robolectric.buildActivity(VideoChatNotifyProcessActivity.class,
                assertStarted(VideoChatNotifyProcessActivity.class)).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(relay.isFinishing());
        return assertStarted(ChatVideoActivity.class);
    }

    private ChatVideoActivity acceptIncomingCall(String anchorToken) throws Exception {
        sendCallStart(api(anchorToken, "POST", "/api/chat/session", "callee=" + UserDataManager.ins().getUserIdInt()));
        ChatVideoActivity call = Robolectric.buildActivity(ChatVideoActivity.class, openNotifiedCall()).setup().get();
        idle(100);
        call.findViewById(R.id.mIvVideoReceiveAccept).performClick();
        // Accepting counts as done once the server holds a startTime and the calling panel's input
        // button exists.
        waitFor(() -> lastCall().optLong("startTime") > 0 && call.findViewById(R.id.mTvVideoCallingInput) != null);
        return call;
    }

    private static JSONObject lastCall() {
        try {
            List<JSONObject> calls = ApiStubServer.calls();
            // Returns null when no call is recorded; the checked exception from calls() is wrapped
            // as an AssertionError, so this can be used inside waitFor lambdas.
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The projection token the system hands back when the user allows the capture. */
    private static Binder grantedProjection() {
        // An AIDL asInterface looks for a local interface first, so the projection talks to this
        // proxy directly: boolean calls answer true, int calls 0, all others null.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[]{IMediaProjection.class},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? 0 : null);
            }
        };
    }

    /** The host's side of a projection: it mirrors the screen into the surface the app gives it. */
    @Implements(MediaProjection.class)
    public static class HostProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                      VirtualDisplay.Callback callback, Handler handler) {
            // Draws one dark grey frame into the app's surface and returns no VirtualDisplay, so
            // whatever the app reads from that surface is this frame.
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            surface.unlockCanvasAndPost(canvas);
            return null;
        }
    }

    /** The platform's media retriever reads audio and video only: a picture is refused, as on a device. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostMediaRetriever {
        @Implementation
        protected void setDataSource(String path) {
            throw new IllegalArgumentException("not a media file: " + path);
        }
    }

    // ------------------------------------------------------------------ looper

    private Intent assertStarted(Class<? extends Activity> cls) {
        // Consumes the next started intent, so the calls have to follow the order in which screens
        // were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the answers from the stand-ins (on other threads) are handled. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 250 rounds of running pending main-looper tasks and sleeping 20 ms, roughly five
        // seconds in all; the condition is checked once more at the end.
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
