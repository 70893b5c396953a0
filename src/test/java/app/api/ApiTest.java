/*
 * Checks what ChatApi answers to a getUserInfo request in three cases: when it is not ready, when
 * the server is out of reach, and under the modes set on an ApiRequest while it is not ready.
 * Before each test, account() registers a fresh account, so uid names a real user.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.meta.chat.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ApiConfig;
import app.image.Preferences;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Application app;
    private String uid;

    @Before
    public void account() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.startStandIns();
        AppHost.register("385");
        // register leaves ChatApi signed in as the new account, so this uid is the one the
        // requests below ask about.
        uid = ChatApi.getInstance().getUid();
    }

    @Test
    public void notReadyOrUnreachableAnswers11() throws Exception {
        ChatApi.getInstance().setReady(false);
        assertEquals(11, AppHost.request("getUserInfo", "username", uid)[0]);
        ChatApi.getInstance().setReady(true);
        // With the API ready again, an address the request cannot reach must give the same status
        // 11 as the not-ready case.
        ApiConfig.setBaseUrl("127.0.0.1:9/");
        try {
            assertEquals(11, AppHost.request("getUserInfo", "username", uid)[0]);
        } finally {
            // The finally block replaces the unreachable address even when the assertion fails.
            ApiConfig.setBaseUrl("");
        }
    }

    @Test
    public void cacheModesAnswerFromMemoryOrDatabaseWithoutTheServer() throws Exception {
        // Binds the account's preferences before the first request, which comes from the server
        // with status 1.
        ChatApi.getInstance().bindAccount(new Preferences(app));
        Object[] fromServer = request(1);
        assertEquals(1, fromServer[0]);
        request(2);
        ChatApi.getInstance().setReady(false);
        try {
            // Mode 1 answers with the server's data while the API is not ready. Clearing cache
            // next shows that the mode 2 answer does not come from that in-memory cache. Mode 3
            // then answers 11.
            assertEquals(fromServer[1], request(1)[1]);
            ChatApi.getInstance().cache.clear();
            assertEquals(fromServer[1], request(2)[1]);
            assertEquals(11, request(3)[0]);
        } finally {
            ChatApi.getInstance().setReady(true);
        }
    }

    /**
     * dispatch answers on another thread: the callback fills the shared array, and waitFor runs
     * the main looper until a status is in.
     */
    private Object[] request(int mode) throws Exception {
        final Object[] reply = new Object[2];
        ApiRequest request = new ApiRequest(app, (status, data, action) -> {
            reply[0] = status;
            reply[1] = data;
        }, "getUserInfo");
        request.put("username", uid);
        request.setMode(mode);
        ChatApi.getInstance().dispatch(request);
        AppHost.waitFor(() -> reply[0] != null);
        return reply;
    }
}
