/*
 * Stand-in for the platform's operation service: runs an operation on records of the store by
 * what its key names. "save", "saveafteraudit", "donothing_launchcalop" (which creates a
 * calculation task) and "donothing_gendcrecordsave" (which saves a declaration record) check the
 * fields the schema marks must-input and save the others (entities that keep time versions get a
 * current row and a history row, see EntityStore.saveVersion);
 * "delete" and "donothing_delete" delete the records (with all their versions), unless another
 * operation holds the record (MutexHelper); "audit" and "unaudit" set the entity's status field
 * (as the schema names it) to audited or back. A key whose work lives in another module's
 * plug-in succeeds and changes nothing.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.EntityStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.operate.MutexHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = EntityStore.find(entityNumber, pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return localInvokeOperation(opKey, objects.toArray(new DynamicObject[0]), option);
    }

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : dataEntities) {
            if (object.get("billno") != null) {
                result.getBillNos().put(object.getPkValue(), object.getString("billno"));
            }
            String error = run(opKey, object, option == null ? OperateOption.create() : option);
            if (error == null) {
                result.getSuccessPkIds().add(object.getPkValue());
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(object.getPkValue(), error));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }

    private static String run(String opKey, DynamicObject object, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(object.getDataEntityType().getName());
        switch (opKey) {
            case "save":
            case "saveafteraudit":
                String missing = missingField(type, object);
                if (missing != null) {
                    return "请填写“" + missing + "”。";
                }
                String status = option.getVariableValue("status", null);
                if (status != null) {
                    object.set("status", status);
                }
                if (type.isHistory()) {
                    EntityStore.saveVersion(object);
                } else {
                    EntityStore.save(object);
                }
                return null;
            case "donothing_launchcalop":
            case "donothing_gendcrecordsave":
                missing = missingField(type, object);
                if (missing != null) {
                    return "请填写“" + missing + "”。";
                }
                EntityStore.save(object);
                return null;
            case "audit":
            case "unaudit":
                String[] auditStatus = type.getAuditStatus();
                boolean audited = auditStatus[1].equals(object.getString(auditStatus[0]));
                if (audited == "audit".equals(opKey)) {
                    return audited ? "数据已审核，不能再次审核。" : "数据未审核，不能反审核。";
                }
                object.set(auditStatus[0], audited ? auditStatus[2] : auditStatus[1]);
                EntityStore.save(object);
                return null;
            case "delete":
            case "donothing_delete":
                String holder = MutexHelper.holder(type.getName(), object.getPkValue());
                if (holder != null) {
                    return "数据正在进行“" + holder + "”操作，不能删除。";
                }
                EntityStore.delete(type.getName(), object.getPkValue());
                if (type.isHistory()) {
                    for (DynamicObject version : EntityStore.list(type.getName())) {
                        if (version.getLong("boid") == DynamicObject.toLong(object.getPkValue())) {
                            EntityStore.delete(type.getName(), version.getPkValue());
                        }
                    }
                }
                return null;
            default:
                return null;
        }
    }

    private static String missingField(MainEntityType type, DynamicObject object) {
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            Object value = object.get(field.getName());
            boolean empty = value == null || value.toString().trim().isEmpty()
                    || value instanceof DynamicObject && DynamicObject.toLong(((DynamicObject) value).getPkValue()) == 0L;
            if (field.isMustInput() && empty) {
                return field.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }
}
