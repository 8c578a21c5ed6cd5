/*
 * Sends OwnRequest calls to a MockWebServer on a free loopback port, which ServerConfig and
 * HttpClientEx find through the vc.api.url system property. The tests check both what reaches the
 * server and what the callbacks receive. Each request consumes one queued response, and send pumps
 * the main looper until the callback reports its end. The first test recomputes the expected
 * signature from the recorded form body, and the second maps several response shapes to the error
 * codes the callback gets.
 */
package com.video.chat.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.video.chat.AbsApp;
import com.video.chat.core.network.http.HttpError;
import com.video.chat.data.config.ServerConfig;
import com.video.http.HttpClientEx;
import com.video.http.client.HttpClientConfig;
import com.video.http.httpenum.HttpMethodEnum;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** OwnRequest against an API on 127.0.0.1 named by the vc.api.url setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OwnRequestTest.ContextApp.class)
public class OwnRequestTest {
    /** Only hands its context to AbsApp, as the app does first thing. */
    public static class ContextApp extends AbsApp {
        @Override
        public void onCreate() {
            super.onCreate();
            initContext();
        }

        /**
         * Left empty, so this test app does nothing with chat messages.
         */
        @Override
        protected void handleVideoChatMessage() {
        }
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the property must be set before
        // ServerConfig.init and HttpClientEx.init, which take the API address from it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("vc.api.url", "http://127.0.0.1:" + server.getPort());
        ServerConfig.init("1.4.0", "tc");
        HttpClientEx.init(new HttpClientConfig().withHost(ServerConfig.getApiUrl()));
    }

    @After
    public void stop() throws Exception {
        // Cleared so later tests do not point at a server that is shut down.
        System.clearProperty("vc.api.url");
        server.shutdown();
    }

    /**
     * Stores whatever the callbacks deliver; errno is an Integer so that null shows
     * onRequestFailed never ran, and ended is the flag send polls for.
     */
    private static class Recorder extends OwnRequest.OwnRequestCallback<JSONObject> {
        JSONObject data;
        Integer errno;
        String errMsg;
        boolean ended;

        @Override
        protected void onRequestSuccess(JSONObject parsedResult) {
            data = parsedResult;
        }

        @Override
        protected void onRequestFailed(int errno, String errMsg) {
            this.errno = errno;
            this.errMsg = errMsg;
        }

        @Override
        protected void onRequestEnd() {
            ended = true;
        }

        @Override
        protected JSONObject onParseData(JSONObject resultJSONObject) {
            return resultJSONObject;
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 10 ms so callbacks posted to it
     * run. On timeout it returns the recorder with its fields still unset, so the assertions fail
     * instead of the test hanging.
     */
    private Recorder send(OwnRequest.OwnRequestBuilder builder, Recorder recorder) throws Exception {
        builder.buildOwn().enqueue();
        long end = System.currentTimeMillis() + 10_000;
        while (!recorder.ended && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return recorder;
    }

    /**
     * Queues one response and sends a GET with toasts off; responses are consumed in order, so
     * each call pairs with exactly one request.
     */
    private Recorder answer(String api, MockResponse response) throws Exception {
        server.enqueue(response);
        Recorder recorder = new Recorder();
        return send(new OwnRequest.OwnRequestBuilder(RuntimeEnvironment.getApplication(), recorder)
                .interfaceName(api).httpMethodEnum(HttpMethodEnum.GET).isShowToast(false), recorder);
    }

    /**
     * Formats the bytes as an unsigned lowercase hex number, zero-padded to length digits so
     * leading zero bytes are kept: a 32-byte HMAC gives 64 digits, a 16-byte MD5 gives 32.
     */
    private static String hex(byte[] bytes, int length) {
        return String.format("%0" + length + "x", new BigInteger(1, bytes));
    }

    @Test
    public void signedRequestCarriesTimeSignHeadersAndToken() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"data\":{\"uid\":\"42\"}}"));
        Recorder recorder = new Recorder();
        send(new OwnRequest.OwnRequestBuilder(RuntimeEnvironment.getApplication(), recorder)
                .interfaceName("/api/user/info").httpMethodEnum(HttpMethodEnum.POST)
                .param("p10", "y").param("p2", "x").setToken("tok"), recorder);

        assertEquals("42", recorder.data.getString("uid"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/user/info HTTP/1.1", request.getRequestLine());
        // The header carries the token in the encoded form shown, not as passed to setToken.
        assertEquals("dG9r", request.getHeader("authorize-token"));
        assertEquals("en", request.getHeader("cli-app-lang"));
        assertEquals("0", request.getHeader("cli-wifi"));
        // Prefixing a dummy URL lets HttpUrl parse the form-encoded body as a query string.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        assertEquals("x", form.queryParameter("p2"));
        String time = form.queryParameter("_time");
        // Parameters are signed in natural order: p2 before p10.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ServerConfig.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is method, path, parameters and _time joined by bars, e.g.
        // POST|/api/user/info|p2=x&p10=y|<time>; its HMAC is written as hex and that hex is hashed
        // again with MD5.
        String hmac = hex(mac.doFinal(("POST|/api/user/info|p2=x&p10=y|" + time).getBytes(StandardCharsets.UTF_8)), 64);
        String sign = hex(MessageDigest.getInstance("MD5").digest(hmac.getBytes(StandardCharsets.UTF_8)), 32);
        assertEquals(sign, form.queryParameter("_sign"));
    }

    @Test
    public void serverErrorsMapToHttpErrors() throws Exception {
        Recorder plain = answer("/api/a", new MockResponse().setBody("{\"errno\":400123,\"error\":\"bad input\"}"));
        assertEquals(400123, (int) plain.errno);
        assertEquals("bad input", plain.errMsg);

        Recorder ignored = answer("/api/b", new MockResponse().setBody("{\"errno\":100004,\"error\":\"hidden\"}"));
        assertEquals(100004, (int) ignored.errno);
        // For errno 100004 the code comes through but the message is withheld.
        assertNull(ignored.errMsg);

        Recorder noErrno = answer("/api/d", new MockResponse().setBody("{\"data\":{}}"));
        // A body without errno counts as an unknown error rather than a success.
        assertEquals(HttpError.RESPONSE_UNKNOWN_ERROR, (int) noErrno.errno);

        // with no screen to show the server's notice on, the request just fails
        Recorder unavailable = answer("/api/f", new MockResponse().setBody("{\"errno\":340001,\"error\":\"maintenance\"}"));
        assertEquals(HttpError.RESPONSE_UNKNOWN_ERROR, (int) unavailable.errno);

        Recorder notJson = answer("/api/e", new MockResponse().setResponseCode(502).setBody("<html>"));
        // A non-JSON 502 body counts as a network error and never reaches onRequestSuccess.
        assertEquals(HttpError.HTTP_REQUEST_NET_ERROR, (int) notJson.errno);
        assertTrue(notJson.data == null);
    }
}
