/*
 * Feeds a status and a body straight into AgeComplianceResult.ResponseAdapter.onResponse, and
 * checks that exactly one listener call follows. That call is either onSuccess with the parsed
 * result or onError with a message string. The tests cover field mapping, the edge cases of
 * feature_flags, and failed or unparsable answers.
 */
package net.talveren.gamelib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talveren.gamelib.core.http.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeComplianceResultTest {

    final List<Object> heard = new ArrayList<>();
    final AgeComplianceResult.ResponseAdapter adapter = new AgeComplianceResult.ResponseAdapter(
            new PaymentListener<AgeComplianceResult>() {
                @Override
                public void onSuccess(AgeComplianceResult result) {
                    heard.add(result);
                }

                @Override
                public void onError(String message) {
                    heard.add(message);
                }
            });

    /**
     * Clears heard and fails unless exactly one callback arrives, so a response can never report
     * both success and error.
     */
    Object answer(int status, String body) {
        heard.clear();
        adapter.onResponse(new HttpResponse(status, Collections.emptyMap()), body);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void resultReachesTheCaller() {
        AgeComplianceResult result = (AgeComplianceResult) answer(200, "{\"jurisdiction\":\"JP\",\"next_refresh_hint_secs\":3600,"
                + "\"feature_flags\":[{\"code\":\"PURCHASE_LIMIT\",\"reason\":\"AGE\",\"message\":\"m\",\"title\":\"t\",\"help_url\":\"https://h\"}]}");

        assertEquals("JP", result.getJurisdiction());
        // The getter's value comes from next_refresh_hint_secs.
        assertEquals(3600, result.getNextRefresh());
        AgeComplianceResult.FeatureFlag flag = result.getFeatureFlags()[0];
        assertEquals("PURCHASE_LIMIT AGE m t https://h", flag.code + " " + flag.reason + " " + flag.message + " " + flag.title + " " + flag.helpUrl);
    }

    @Test
    public void featureFlagsParsing() {
        // A missing feature_flags gives null, while an empty array gives a zero-length array.
        assertNull(((AgeComplianceResult) answer(200, "{\"jurisdiction\":\"US\"}")).getFeatureFlags());
        assertEquals(0, ((AgeComplianceResult) answer(200, "{\"feature_flags\":[]}")).getFeatureFlags().length);
        AgeComplianceResult.FeatureFlag[] flags = ((AgeComplianceResult) answer(200,
                "{\"feature_flags\":[{\"code\":\"A\",\"help_url\":null},{\"code\":\"B\"}]}")).getFeatureFlags();
        // A help_url that is null or missing becomes "", and a flag that is a bare string instead
        // of an object turns the whole answer into an error.
        assertEquals("", flags[0].helpUrl);
        assertEquals("", flags[1].helpUrl);
        assertTrue(answer(200, "{\"feature_flags\":[\"A\"]}") instanceof String);
    }

    @Test
    public void failedRequestsReachTheErrorCall() {
        // A non-2xx status and an unparsable body both go to onError. A null response with a null
        // body also reaches onError rather than throwing.
        assertTrue(answer(500, "{}") instanceof String);
        assertTrue(answer(200, "not json") instanceof String);
        heard.clear();
        adapter.onResponse(null, null);
        assertTrue(heard.get(0) instanceof String);
    }
}
