package com.fenvitor.web.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.infra.constant.StaticObjects;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * /xmax-api: the plugin panel info and the render queue, answered by the platform stand-in.
 */
class XmaxApiControllerTest extends StandInTestBase {

    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void pluginInfoSetsTheUploadWhitelistAndRefusesABadType() throws Exception {
        // Cleared first, so the 0 checked below must have been set by this call.
        StaticObjects.uploadWhitelist = null;
        JsonNode info = post("/xmax-api/plugin/info", Map.of("softwareType", 1, "softwareVersion", "2022",
                "localPlugins", "vray6,corona10", "renderType", 1, "brandParty", 1, "location", 1));
        assertThat(info.path("code").asInt()).isEqualTo(1);
        assertThat(StaticObjects.uploadWhitelist).isEqualTo(0);
        // the platform refuses a request without a software type: no info
        JsonNode none = post("/xmax-api/plugin/info", Map.of("localPlugins", "vray6"));
        // The platform's refusal is not passed on as an error: the reply is still code 1, just
        // without data.
        assertThat(none.path("code").asInt()).isEqualTo(1);
        assertThat(none.path("data").isNull()).isTrue();

        // A text where a number is expected is refused before any platform call: code 10, with the
        // JSON path of the field in the message.
        JsonNode refused = post("/xmax-api/plugin/info", Map.of("softwareType", "max"));
        assertThat(refused.path("code").asInt()).isEqualTo(10);
        assertThat(refused.path("message").asText()).contains("$.softwareType");
    }

    @Test
    void queueListsTheJobsNotYetRendered() throws Exception {
        for (String name : new String[] {"queue-a-" + RUN, "queue-b-" + RUN}) {
            rest.postForObject(stubUrl + "/admin/jobs", Map.of("jobName", name + ".max", "camera", "CamA",
                    "resultDir", WORK.resolve(name).toString()), String.class);
        }
        JsonNode queue = JSON.readTree(rest.getForObject("/xmax-api/queue/list/plugin", String.class));
        assertThat(queue.path("code").asInt()).isEqualTo(1);
        // contains rather than an exact match, since jobs from other tests or earlier runs can
        // also be waiting in the queue.
        assertThat(queue.path("data").findValuesAsText("jobName")).contains("queue-a-" + RUN + ".max", "queue-b-" + RUN + ".max");
    }

    /**
     * Posts the body and parses the whole reply text into a tree, so callers can read code, data
     * and message from it.
     */
    private JsonNode post(String path, Object body) throws Exception {
        return JSON.readTree(rest.postForObject(path, body, String.class));
    }
}
