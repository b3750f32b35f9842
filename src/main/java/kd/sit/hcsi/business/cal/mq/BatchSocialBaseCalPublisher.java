/*
 * Publishes a batch calculation message to "sitcs_batchcal_queue" after marking the parameters
 * with "baseCal" = true.
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * <p>批量任务计算：发布带 baseCal 标记的批量计算消息</p>
 *
 */
public class BatchSocialBaseCalPublisher {

    private static final Log log = LogFactory.getLog(BatchSocialBaseCalPublisher.class);

    public static void publish(Map<String, Object> param){
        log.info("publishBatchCalMsg start");
        try {
            // The caller's map is changed in place. If the map rejects the put, the error is
            // caught below like a publish failure.
            param.put("baseCal", true);
            HRProducerServiceHelper.publish("sit", "sitcs_batchcal_queue", param);
        } catch (Exception e) {
            log.error("send mq error", e);
            // Any failure comes back as a KDBizException with an empty error code and the original
            // message, with the cause attached.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        log.info("publishBatchCalMsg end");
    }
}
