/*
 * Queues three messages on the stub server through its admin endpoint, polls the stub's message
 * list until the application's reader has removed all three, then reads the notification calls the
 * stub recorded. The run suffix in the texts keeps this run's notifications apart from those left
 * by other tests.
 */
package com.fenvitor.infra.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled MessageQueueReader reads the platform's queued messages, hands each to the handler of
 * its type and deletes it: a COMMON message becomes a general notification, a blank one none, an
 * unknown type is only deleted.
 */
class MessageQueueReaderTest extends StandInTestBase {

    /**
     * Base-36 form of the nanosecond clock, appended to message texts so the assertions match only
     * this run's notifications.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void commonMessagesAreNotifiedAndEveryMessageIsDeleted() throws Exception {
        List<Integer> ids = new ArrayList<>();
        ids.add(queue(5, "maintenance " + RUN));
        ids.add(queue(5, ""));
        ids.add(queue(99, "unknown " + RUN));

        long end = System.currentTimeMillis() + 60_000;
        // A fresh queuedIds() snapshot is taken on every pass; the loop sleeps 500 ms between
        // passes and fails after 60 s if any of the three ids is still queued.
        while (ids.stream().anyMatch(queuedIds()::contains)) {
            assertThat(System.currentTimeMillis()).as("messages still queued").isLessThan(end);
            Thread.sleep(500);
        }
        List<String> notified = new ArrayList<>();
        for (JsonNode call : stubState().path("calls")) {
            if ("notification".equals(call.path("name").asText())) {
                notified.add(call.path("body").path("type").asInt() + ":" + call.path("body").path("message").asText());
            }
        }
        // Entries read "type:message"; the blank message would show as "1:" and the unknown one as
        // "1:unknown ...", so neither may appear.
        assertThat(notified).contains("1:maintenance " + RUN).doesNotContain("1:", "1:unknown " + RUN);
    }

    private int queue(int type, String content) throws Exception {
        String reply = rest.postForObject(stubUrl + "/admin/messages", Map.of("type", type, "content", Map.of("content", content)), String.class);
        // The stub answers with the created message, whose id is later matched against the queue.
        return JSON.readTree(reply).path("id").asInt();
    }

    private List<Integer> queuedIds() {
        List<Integer> ids = new ArrayList<>();
        stubState().path("messages").forEach(m -> ids.add(m.path("id").asInt()));
        return ids;
    }
}
