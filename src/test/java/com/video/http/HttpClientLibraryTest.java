/*
 * Exercises the HTTP client library against an OkHttp MockWebServer: each test queues canned
 * responses, sends a request through HttpClientEx or VcDownLoadManager, then checks both what the
 * handler received and what the server recorded. The server binds a new free port for each test,
 * so each test initialises the client with a config that names that host. Handler callbacks are
 * posted to the main looper, so Result.await idles it while the request runs on other threads. The
 * last two tests check VcDns, which answers for registered hosts without the system resolver.
 */
package com.video.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.video.http.client.HttpClientConfig;
import com.video.http.client.VcDownLoadManager;
import com.video.http.client.handler.AsyncHttpResponseHandler;
import com.video.http.client.handler.BytesHttpResponseHandler;
import com.video.http.client.handler.JsonHttpResponseHandler;
import com.video.http.client.handler.StringHttpResponseHandler;
import com.video.http.client.interfaces.ResponseHandlerInterface;
import com.video.http.client.okhttp.OkHttpProgressListenRequestBody;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.request.HttpFormMultiPartUploadRequest;
import com.video.http.request.HttpFormRequest;
import com.video.http.request.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.VcDns;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The HTTP client library against a server on 127.0.0.1, as SdkInitializer sets it up. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientLibraryTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and
     * port.
     */
    private final MockWebServer server = new MockWebServer();
    private String host;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort() reads back to build the host.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        host = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The base header and user agent set here are what the request tests look for on the recorded
     * requests.
     */
    private HttpClientConfig config() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("cli-os", "android");
        return new HttpClientConfig().withHost(host).withBaseHeaders(headers).withUserAgent("UA/1");
    }

    /** Records what reaches the handler; callbacks arrive on the main looper. */
    private static class Result<T> {
        /**
         * Written by callbacks on the main looper and read by the test thread between idles.
         */
        T data;
        Throwable error;
        boolean failed;

        /**
         * Polls for up to 10 s, idling the main looper so posted callbacks run; on timeout it
         * returns quietly and leaves data null, so the assertions that follow fail.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (data == null && !failed && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    /**
     * Sets all three fields together; success passes a null error and failure passes null data.
     */
    private static <T> void record(Result<T> result, T data, Throwable error, boolean failed) {
        result.data = data;
        result.error = error;
        result.failed = failed;
    }

    @Test
    public void formRequestCarriesParamsAndCommonHeadersAndHandsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":{\"n\":7}}"));
        // Each test initialises the shared client again because the server port, and so the host,
        // changes per test.
        HttpClientEx.init(config());
        Result<JSONObject> result = new Result<>();
        // A POST form request: the parameter is expected in the body as a=1, not in the query.
        HttpRequest request = HttpFormRequest.getBuilder().api("/api/form").method(HttpMethodEnum.POST)
                .addParam("a", "1").build();
        HttpClientEx.get().enqueue("form", request, new JsonHttpResponseHandler(ResponseHandlerInterface.ParseType.Http) {
            @Override
            protected void onSuccess(int type, int statusCode, HashMap<String, String> headers, JSONObject body, long length) {
                record(result, body, null, false);
            }

            @Override
            protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] body, Throwable throwable) {
                record(result, null, throwable, true);
            }

            @Override
            protected void onRetry(int retryNo) {
            }

            @Override
            protected void onRetry(int retryNo, String protocol) {
            }
        });
        // Blocks until the JSON arrives or the request fails; a failure leaves data null and the
        // next line throws.
        result.await();

        assertEquals(7, result.data.getJSONObject("data").getInt("n"));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /api/form HTTP/1.1", recorded.getRequestLine());
        assertEquals("a=1", recorded.getBody().readUtf8());
        assertEquals("android", recorded.getHeader("cli-os"));
        assertEquals("UA/1", recorded.getHeader("User-Agent"));
    }

    @Test
    public void multipartUploadReportsProgressAndHandsString() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        HttpClientEx.init(config());
        // A temporary file gives the multipart part real content to upload and to find again in
        // the recorded body.
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hello upload".getBytes("UTF-8"));
        AtomicLong written = new AtomicLong(), total = new AtomicLong();
        HttpRequest request = HttpFormMultiPartUploadRequest.getBuilder().api("/api/upload").method(HttpMethodEnum.POST)
                .addParam("kind", "photo").file(file, "a.txt", "file").mediaType("text/plain")
                .listenWriteProgress((bytes, all) -> {
                    written.set(bytes);
                    total.set(all);
                }).build();
        Result<String> result = new Result<>();
        HttpClientEx.get().enqueue("upload", request, new StringHttpResponseHandler(ResponseHandlerInterface.ParseType.Http) {
            @Override
            protected void onSuccess(int type, int statusCode, HashMap<String, String> headers, String body, long length) {
                record(result, body, null, false);
            }

            @Override
            protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] body, Throwable throwable) {
                record(result, null, throwable, true);
            }

            @Override
            protected void onRetry(int retryNo) {
            }

            @Override
            protected void onRetry(int retryNo, String protocol) {
            }
        });
        result.await();

        assertEquals("stored", result.data);
        RecordedRequest recorded = server.takeRequest();
        String body = recorded.getBody().readUtf8();
        // Both the plain field and the file part, with its given file name, must appear in the
        // multipart body.
        assertTrue(body, body.contains("name=\"kind\"") && body.contains("photo"));
        assertTrue(body, body.contains("filename=\"a.txt\"") && body.contains("hello upload"));
        assertEquals(recorded.getBodySize(), total.get());
        assertEquals(total.get(), written.get());
    }

    @Test
    public void getHandsBytesWithReadProgress() throws Exception {
        byte[] payload = {1, 2, 3, 4, 5};
        // Five raw bytes, so read progress must end at 5 and the handler must hand the same bytes
        // back.
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload)));
        HttpClientEx.init(config());
        AtomicLong read = new AtomicLong();
        HttpRequest request = HttpFormRequest.getBuilder().api("/api/bytes").method(HttpMethodEnum.GET)
                .addParam("id", "9").listenReadProgress((bytes, all) -> read.set(bytes)).build();
        Result<byte[]> result = new Result<>();
        HttpClientEx.get().enqueue("bytes", request, new BytesHttpResponseHandler(ResponseHandlerInterface.ParseType.Http) {
            @Override
            protected void onSuccess(int type, int statusCode, HashMap<String, String> headers, byte[] body, long length) {
                record(result, body, null, false);
            }

            @Override
            protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] body, Throwable throwable) {
                record(result, null, throwable, true);
            }

            @Override
            protected void onRetry(int retryNo) {
            }

            @Override
            protected void onRetry(int retryNo, String protocol) {
            }
        });
        result.await();

        assertArrayEquals(payload, result.data);
        assertEquals(payload.length, read.get());
        assertEquals("/api/bytes?id=9", server.takeRequest().getPath());
    }

    @Test
    public void progressBodyWrittenAgainGoesToTheNewSinkAndCountsFromZero() throws Exception {
        AtomicLong written = new AtomicLong();
        // Wraps a five-byte body and writes it twice; the second write must reach the second
        // buffer in full and report 5, not 10, so the count starts over for each write.
        RequestBody body = new OkHttpProgressListenRequestBody(
                RequestBody.create(MediaType.get("text/plain"), "hello"), (bytes, all) -> written.set(bytes));
        body.writeTo(new Buffer());
        Buffer second = new Buffer();
        body.writeTo(second);
        assertEquals("hello", second.readUtf8());
        assertEquals(5, written.get());
    }

    @Test
    public void downloadManagerFetchesWithUserAgent() throws Exception {
        server.enqueue(new MockResponse().setBody("file-content"));
        VcDownLoadManager.instance().init(config());

        // The synchronous call returns the response directly with no looper idling;
        // try-with-resources closes it after the body is read.
        try (Response response = VcDownLoadManager.instance().syncResponse(host + "/files/a.bin", true)) {
            assertEquals("file-content", response.body().string());
        }
        RecordedRequest recorded = server.takeRequest();
        assertEquals("UA/1", recorded.getHeader("User-Agent"));
        // Identity encoding shows the download asks for the body without compression.
        assertEquals("identity", recorded.getHeader("Accept-Encoding"));
    }

    @Test
    public void contaminatedHostIsResolvedThroughHttpsDnsNotTheSystem() throws Exception {
        // The only queued response, an empty JSON array, answers the DNS query, so there is no
        // address to connect to.
        server.enqueue(new MockResponse().setBody("[]"));
        VcDns dns = new VcDns(host + "/dns", null, false);
        // Registering localhost with a null IP marks it for resolution through the HttpsDNS
        // endpoint instead of the system.
        dns.addContaminatedDns("localhost", null);
        HttpClientEx.init(config().withHost("http://localhost:" + server.getPort()).withDns(dns));
        Result<String> result = new Result<>();
        HttpRequest request = HttpFormRequest.getBuilder().api("/api/x").method(HttpMethodEnum.GET).build();
        AsyncHttpResponseHandler<String> handler = new StringHttpResponseHandler(ResponseHandlerInterface.ParseType.Http) {
            @Override
            protected void onSuccess(int type, int statusCode, HashMap<String, String> headers, String body, long length) {
                record(result, body, null, false);
            }

            @Override
            protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] body, Throwable throwable) {
                record(result, null, throwable, true);
            }

            @Override
            protected void onRetry(int retryNo) {
            }

            @Override
            protected void onRetry(int retryNo, String protocol) {
            }
        };
        HttpClientEx.get().enqueue("dns", request, handler);
        result.await();

        // localhost is never asked of the system resolver: only the HttpsDNS host is queried, and
        // without an answer from it the API is not reached.
        assertEquals("/dns", server.takeRequest().getPath());
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        // The failure must be an UnknownHostException; the message shows the actual error if it is
        // anything else.
        assertTrue(String.valueOf(result.error), result.error instanceof UnknownHostException);
    }

    @Test
    public void hostRegisteredWithAnIpResolvesToThatIp() throws Exception {
        VcDns dns = new VcDns(host + "/dns", null, false);
        // With an IP given, lookup returns a list holding only that address, although no response
        // is queued on the server.
        dns.addContaminatedDns("api.example.test", "127.0.0.1");
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), dns.lookup("api.example.test"));
    }
}
