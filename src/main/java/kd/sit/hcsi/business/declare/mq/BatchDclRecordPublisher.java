/*
 * Publishes a batch declaration record message by handing the caller's parameter map to the HR
 * producer helper for the "sit" batch declaration queue. Start and end are logged around the call,
 * and any publish failure is logged and rethrown as a KDBizException.
 */
package kd.sit.hcsi.business.declare.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * 批量申报记录-消息发送类
 */
public class BatchDclRecordPublisher {
    private static final Log log = LogFactory.getLog(BatchDclRecordPublisher.class);

    public static void publishBatchDclRecordMsg(Map<String, Object> param) {
        log.info("BatchDclRecordPublisher.publishBatchDclRecordMsg start");
        try {
            HRProducerServiceHelper.publish("sit", "kd.sit.sitcs.sitcs_batchdcl_queue", param);
        } catch (Exception e) {
            log.error("BatchDclRecordPublisher.publishBatchDclRecordMsg, send mq error", e);
            // The error code has an empty code and the exception text as its message, and the
            // original exception is kept as the cause, so callers see a business exception instead
            // of the raw failure.
            throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
        }
        log.info("BatchDclRecordPublisher.publishBatchDclRecordMsg: end");
    }
}
