package com.maven.mavenflip;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a MockWebServer at the address the service URL resources name (127.0.0.1:8089), answering by
 * path prefix, and a wait that runs the main looper while background requests finish.
 */
public class TestBackend extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new HashMap<>();

    public TestBackend() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 8089);
    }

    /** Answers requests whose path (without the query) is the given one with this body. */
    public TestBackend on(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
        return this;
    }

    public TestBackend on(String path, MockResponse response) {
        answers.put(path, response);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().split("\\?")[0];
        MockResponse answer = answers.get(path);
        return answer != null ? answer : new MockResponse().setResponseCode(404);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Runs the main looper's tasks that fall due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
