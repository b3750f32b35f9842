/*
 * Sends the caller's parameters unchanged to "sitcs_batchcal_queue", the same queue as the
 * base-calculation publisher but without adding a "baseCal" flag.
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class BatchSocialCalPublisher {
    private static final Log log = LogFactory.getLog(BatchSocialCalPublisher.class);

    public static void publishBatchCalMsg(Map<String, Object> param) {
        log.info("SIT_HCSI_SINSURTASK BatchSocialCalPublisher.publishBatchCalMsg start");
        try {
            // The param map is passed through as is, so the message carries exactly the keys the
            // caller put in it.
            HRProducerServiceHelper.publish("sit", "sitcs_batchcal_queue", param);
        } catch (Exception e) {
            log.error("SIT_HCSI_SINSURTASK BatchSocialCalPublisher.publishBatchCalMsg: send mq error", e);
            // A publish failure is logged and rethrown as a KDBizException with an empty error
            // code, the original message and the cause.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        log.info("SIT_HCSI_SINSURTASK BatchSocialCalPublisher.publishBatchCalMsg end");
    }
}
