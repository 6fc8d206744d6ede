/*
 * Sends two feedback requests through one callback that records every result, a success as its
 * Boolean and an error as code plus message. The first request has empty text and the second has
 * real text; both use the same phone and a saved token that carries only a user ID.
 */
package com.mibetro.dash.cam.api.account;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.UserToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FeedbackRequestTest extends AppTest {
    @Test
    public void feedbackIsAcceptedAndAnEmptyTextSendsNothing() {
        UserToken token = new UserToken();
        token.setUserID(10001L);
        UserSession.getInstance(app()).saveToken(token);
        final List<Object> results = new ArrayList<>();
        ApiCallback<Boolean> callback = new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                results.add(result);
            }

            @Override
            public void onError(int code, String msg) {
                results.add(code + " " + msg);
            }
        };
        new FeedbackRequest(app(), callback).submitFeedback("", "13800000000");
        new FeedbackRequest(app(), callback).submitFeedback("The live view stalls", "13800000000");
        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // After the first result arrives, a short idle leaves time for a late second callback. The
        // result [true] and a single /api/feedback hit together show that the empty text neither
        // reached the server nor called back.
        idle(200);
        assertEquals("[true]", results.toString());
        assertEquals(1, cloud().receivedCount("/api/feedback"));
    }
}
