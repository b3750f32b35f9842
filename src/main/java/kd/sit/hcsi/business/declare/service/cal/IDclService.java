package kd.sit.hcsi.business.declare.service.cal;

/**
 * 申报清单后台数据计算服务: the base checks and confirm decision (updateDclRecord), then the whole
 * run (prepareUpdateDcl), made of pushData and openProgressForm.
 */
public interface IDclService {

    boolean updateDclRecord();

    boolean needConfirm();

    void checkDataForBase();

    void prepareUpdateDcl();

    void pushData();

    void openProgressForm();
}
