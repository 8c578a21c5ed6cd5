/*
 * Tests deep-link handling. open puts a JSON link, Base64-encoded, in the path of a VIEW intent
 * and checks that the package manager resolves that intent to BrowserActivity. It then creates the
 * activity with the intent and returns the activities it started, in start order. ApiStubServer
 * runs for the whole class and serves the page that the web and explorer links point to. logOut
 * clears the user data and the activity stack after each test.
 */
package com.video.chat.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.video.chat.controller.activity.chat.ChatDetailActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.jsweb.MainWebActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.test.StandInSession;
import com.video.chat.util.ActivityStack;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Deep links: a videoChat:// link, resolved by the system to BrowserActivity, opens its target. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String server;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiStubServer.start();
    }

    @Before
    public void setUp() {
        // JUnit makes a new instance for each test, so the address is read again into each one.
        server = ApiStubServer.getUrl();
    }

    @AfterClass
    public static void stopServer() {
        ApiStubServer.stop();
    }

    @After
    public void logOut() {
        // Runs after every test, so the next one starts logged out with no screens on the stack.
        UserDataManager.ins().clear();
        ActivityStack.exit();
    }

    @Test
    public void linkOpensItsTargetBehindHome() {
        logIn();
        List<Intent> home = open("{\"target\":\"app\",\"url\":\"homepage\"}");
        assertEquals(HomeActivity.class.getName(), home.get(home.size() - 1).getComponent().getClassName());

        List<Intent> chat = open("{\"target\":\"app\",\"url\":\"private/chat\",\"data\":{\"sender\":"
                + "{\"uid\":100001,\"nickname\":\"Mia\",\"avatar\":\"\",\"role\":\"anchor\"}}}");
        // A chat link first starts HomeActivity, then the chat screen with the sender as the
        // base_user_entity extra; the uid 100001 comes from the link's JSON.
        assertEquals(HomeActivity.class.getName(), chat.get(0).getComponent().getClassName());
        Intent target = chat.get(1);
        assertEquals(ChatDetailActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(100001, ((BaseUserEntity) target.getParcelableExtra("base_user_entity")).getUid());

        String page = server + "/static/privacy.html";
        Intent web = last(open("{\"target\":\"webview\",\"url\":\"" + page + "\"}"));
        assertEquals(MainWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));

        Intent browser = last(open("{\"target\":\"explorer\",\"url\":\"" + page + "\"}"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(page), browser.getData());
    }

    @Test
    public void notLoggedInGoesToLoginInstead() {
        // Without logIn, the homepage link must lead to LoginActivity instead.
        Intent started = last(open("{\"target\":\"app\",\"url\":\"homepage\"}"));
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void unknownLinkOpensNothing() {
        logIn();
        assertEquals(0, open("{\"target\":\"app\",\"url\":\"nowhere\"}").size());
    }

    private static Intent last(List<Intent> started) {
        return started.get(started.size() - 1);
    }

    /** Hands the link to the activity the system resolves it to, and returns what that activity started. */
    private List<Intent> open(String json) {
        // NO_WRAP keeps the Base64 text on one line, because a line break would break the URI
        // path.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("videoChat://v1.host.example/" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP)));
        link.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolving with the BROWSABLE category checks the manifest's intent filter, not just the
        // class name.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(BrowserActivity.class.getName(), resolved.activityInfo.name);

        // The component is then set explicitly so Robolectric builds BrowserActivity with this
        // exact intent; only create runs, so whatever is collected was started from onCreate.
        link.setComponent(new ComponentName(app, BrowserActivity.class));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, link).create().get();
        List<Intent> started = new ArrayList<>();
        // Popping gives the newest first, so inserting at 0 restores start order: starting Home
        // then Chat pops Chat, Home and ends as [Home, Chat].
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(0, i); // it hands the most recent first
        return started;
    }

    private static void logIn() {
        // A random device account, so each test logs in as a new user.
        StandInSession.loginDevice("user-" + UUID.randomUUID());
    }
}
