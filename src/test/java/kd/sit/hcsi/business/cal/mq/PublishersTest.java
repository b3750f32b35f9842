/*
 * Checks that each batch publisher puts its message map on its own queue of the "sit" app, reading
 * back the newest message HRProducerServiceHelper holds for that app and queue. The
 * base-calculation publisher shares the batch calculation queue with the calculation publisher.
 * Its message is told apart by a baseCal flag of TRUE beside the caller's recordId.
 */
package kd.sit.hcsi.business.cal.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;

class PublishersTest {

    /**
     * Takes the newest message, so earlier publishes to the same queue do not disturb the check.
     * An empty list makes get(-1) throw.
     */
    private static Object last(String app, String queue) {
        List<Object> messages = HRProducerServiceHelper.messages(app, queue);
        return messages.get(messages.size() - 1);
    }

    @Test
    void eachPublisherPutsItsMapOnItsQueue() {
        Map<String, Object> calMsg = new HashMap<>();
        calMsg.put("recordId", "r1");
        BatchSocialCalPublisher.publishBatchCalMsg(calMsg);
        assertEquals(calMsg, last("sit", "sitcs_batchcal_queue"));

        Map<String, Object> baseMsg = new HashMap<>();
        baseMsg.put("recordId", "r2");
        BatchSocialBaseCalPublisher.publish(baseMsg);
        Map<?, ?> sent = (Map<?, ?>) last("sit", "sitcs_batchcal_queue");
        assertEquals("r2", sent.get("recordId"));
        assertEquals(Boolean.TRUE, sent.get("baseCal"));

        Map<String, Object> dclMsg = new HashMap<>();
        dclMsg.put("recordId", "r3");
        BatchDclRecordPublisher.publishBatchDclRecordMsg(dclMsg);
        assertEquals(dclMsg, last("sit", "kd.sit.sitcs.sitcs_batchdcl_queue"));
    }
}
