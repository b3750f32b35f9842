package kd.sit.hcsi.business.declare.service.type;

import java.util.List;

import kd.sit.hcsi.business.declare.dto.DclRecordDTO;

/**
 * 申报清单类型: the DTOs of one run (the same list on every call, changed in place by the
 * validator and the service) and the mode flags that steer it.
 */
public interface IDclRecordType {

    List<DclRecordDTO> getDclRecordDTOS();

    /** The run comes from the record list (generate or update the lists). */
    boolean isUpdateDclRecordList();

    /** The run comes from the person list of one record (update its persons). */
    boolean isUpdateDclPersonList();

    /** Records that already exist may be refreshed. */
    boolean isAddAndUpdateDclRecord();

    /** Some record of the run already exists, so the user is asked to confirm. */
    boolean isDclRecordExists();

    void setDclRecordExists(boolean dclRecordExists);

    /** The entity whose files the records declare. */
    String getRecordType();

    /** The page of the calling view; null without one. */
    String getPageId();
}
