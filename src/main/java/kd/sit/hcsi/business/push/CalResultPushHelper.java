/*
 * Pushes social insurance calculation results (hcsi_calperson rows) out as queue messages and
 * recalls them, tracking each run in an hcsi_insurpushlog record. A run starts in
 * generatePushRecordAndUpdatePersons. It saves the log, marks the persons pushing or recalling,
 * caches the task ids under the log id and publishes the person ids in batches; resendLogMsg
 * republishes in the same way. getCalPersonByIds builds per-person payloads whose fields are
 * checked against hsas_insurancedata. updateLog adds each batch's outcome under a per-log
 * distributed lock and, once success plus fail reaches total, recomputes the task status and
 * releases the task mutexes. checkPushedCalPersonDys screens persons before a run, and
 * rePushFailedLog retries or closes logs that have stalled.
 */
package kd.sit.hcsi.business.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * 社保计算结果推送与撤回帮助类
 */
public class CalResultPushHelper {
    private static final Log log = LogFactory.getLog(CalResultPushHelper.class);
    /**
     * Entry collections on hcsi_insurpushlog that addLogEntry fills and updateLog saves; an entry
     * collection filled in addLogEntry is only persisted if its name is also listed here.
     */
    public static final List<String> PUSH_ENTITY_LIST = Arrays.asList("pushfailentity",
            "calllentity",
            "callfailentity");

    /**
     * Returns one map per person: either a payload with the configured fields, the fixed keys and
     * an entryentity list of item rows, or a map holding only id and errmsg. Maps follow the order
     * in which rows are loaded, not the order of ids, and an id with no stored row gets no map
     * unless an exception occurs.
     */
    public static List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        List<Map<String, Object>> results = new ArrayList<>(ids.size());

        // An empty list returns at once, skipping the metadata reads and all queries.
        if (ids.isEmpty()) {
            return results;
        }
        long startTime = System.currentTimeMillis();
        String errMsg = null;
        try {
            // 所有字段信息
            Map<String, IDataEntityProperty> calPersonFields =
                    EntityMetadataCache.getDataEntityType("hcsi_calperson").getFields();
            // Both field maps drive the whole flow: names the two entities share become default
            // mappings, and the receiving entity's names also validate the merged configuration.
            Map<String, IDataEntityProperty> insuranceDataFields = EntityMetadataCache
                    .getDataEntityType("hsas_insurancedata").getFields();
            // 默认推送配置
            Map<String, String> defaultPushFieldCfgMap = getDefaultPushCfg(calPersonFields, insuranceDataFields);
            // 合并推送配置
            getSiPushCfg(defaultPushFieldCfgMap);
            // 校验推送配置
            String pushCfgFieldMsg = getPushCfgMsg(insuranceDataFields.keySet(), defaultPushFieldCfgMap.keySet(),
                    "hsas_insurancedata");
            // Any configured receive field missing from hsas_insurancedata fails the whole call:
            // every id gets the same errmsg and nothing is loaded. Example: a configuration row
            // receiving into x, when x is absent there, yields an error naming x for each id.
            if (!pushCfgFieldMsg.isEmpty()) {
                for (Long pkId : ids) {
                    Map<String, Object> data = new HashMap<>(4);
                    data.put("id", pkId);
                    data.put("errmsg", pushCfgFieldMsg);
                    results.add(data);
                }
                return results;
            }
            // billno and billstatus pass the check above but are removed here, so they are never
            // copied from the calculation record into the payload.
            defaultPushFieldCfgMap.remove("billno");
            defaultPushFieldCfgMap.remove("billstatus");
            // 这些字段本次采集特有的
            String fields = "id,filenumberdb,employee.id,sinsurperiod.id,credentialstype.id"
                    +",percrenum,welfarepayer.id,sinsurperiod.number,sinsurtask.number,perioddate,entryentity,entryentity.seq,entryentity.insuranceitem," +
                    "entryentity.numvalue,entryentity.amountvalue,entryentity.isnull,entryentity.currency,entryentity.storagetype,"
                    + "pushlog,empposorgrel.id,empposorgrel.assignment.id";
            // Mapped source paths are merged into the fixed list, so a configured field is loaded
            // even when the fixed list lacks it.
            String queryField = buildSelectFields(fields, defaultPushFieldCfgMap);
            HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
            DynamicObject[] calPersondyColl = calpersonHelper.load(queryField,
                    new QFilter("id", "in", ids).toArray());
            // One batch id serves every row and is taken from the push log of the first loaded
            // row; generatePushRecordAndUpdatePersons stamps all persons of a run with the same
            // log id.
            String batchId = getBatchId(calPersondyColl);
            for (DynamicObject dynamicObject : calPersondyColl) {
                long pkId = dynamicObject.getLong("id");
                Map<String, Object> data = new HashMap<>(16);
                // Configured fields go in first. A failure on one row records that row's message
                // and moves on, so the other rows still produce payloads.
                try {
                    initPushData(dynamicObject, defaultPushFieldCfgMap, calPersonFields, data);
                } catch (Exception e) {
                    data.put("id", pkId);
                    data.put("errmsg", e.getMessage());
                    results.add(data);
                    errMsg = e.getMessage();
                    continue;
                }
                // Fixed keys are written after the configured ones, so where a receive field has
                // the same name (employee, for example) the fixed value replaces the configured
                // one.
                data.put("id", pkId);
                data.put("filenumber", dynamicObject.getString("filenumberdb"));
                data.put("assignment", dynamicObject.getLong("empposorgrel.assignment.id"));
                data.put("sinsurperiodnumber", dynamicObject.get("sinsurperiod.number"));
                data.put("empposorgrel", dynamicObject.get("empposorgrel.id"));
                data.put("employee", dynamicObject.getLong("employee.id"));
                data.put("perioddate", SocialInsuranceCalHelper.getDayDate(dynamicObject.getDate("perioddate")));
                data.put("batchid", batchId);
                data.put("sinsurperiod", dynamicObject.getLong("sinsurperiod.id"));
                data.put("welfarepayer", dynamicObject.getLong("welfarepayer.id"));
                data.put("credentialstype", dynamicObject.getLong("credentialstype.id"));
                data.put("percrenum", dynamicObject.getString("percrenum"));
                data.put("sinsurtasknumber", dynamicObject.getString("sinsurtask.number"));
                data.put("datasource", "0");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                List<Map<String, Object>> entryentityList = new ArrayList<>(10);
                data.put("entryentity", entryentityList);
                // 遍历采集明细
                for (DynamicObject entry : entryentity) {
                    DynamicObject insuranceitem = entry.getDynamicObject("insuranceitem");

                    // Detail rows without an insurance item are left out, while the kept rows
                    // carry their stored seq, so the sent seq numbers can have gaps.
                    if (insuranceitem == null) {
                        continue;
                    }

                    Map<String, Object> entrydata = new HashMap<>(16);
                    entrydata.put("seq", entry.getInt("seq"));
                    entrydata.put("insuranceitem", entry.getLong("insuranceitem.id"));
                    entrydata.put("numvalue", entry.getBigDecimal("numvalue"));
                    entrydata.put("amountvalue", entry.getBigDecimal("amountvalue"));
                    entrydata.put("isnull", entry.getBoolean("isnull"));
                    entrydata.put("currency", entry.getLong("currency.id"));
                    entrydata.put("storagetype", entry.getString("storagetype"));
                    entryentityList.add(entrydata);
                }
                results.add(data);
            }
        } catch (Exception ex) {
            // Any failure outside the per-row catch, such as a metadata or load error, adds an
            // errmsg map for every requested id to the results.
            log.error("CalResultPushHelper.getCalPersonByIds error: ", ex);
            ids.forEach(id -> {
                Map<String, Object> data = new HashMap<>(2);
                data.put("errmsg", ex.getMessage());
                data.put("id", id);
                results.add(data);
            });
        }
        // errMsg holds only the last per-row failure; each failing row already carries its own
        // message in the results.
        if (errMsg != null) {
            log.error("CalResultPushHelper.getCalPersonByIds error, errMsg is {}", errMsg);
        }
        log.info("CalResultPushHelper.getCalPersonByIds: cost time {}", System.currentTimeMillis() - startTime);
        return results;
    }

    /**
     * Takes the set difference of configured names minus the entity's names. Example: fields {a,
     * b, x} against props {a, b} leaves {x}, which is joined with the enum's comma and wrapped in
     * the PUSH_CFG_ERROR text naming entityName. An empty string means every configured field
     * exists.
     */
    private static String getPushCfgMsg(Set<String> props, Collection<String> fields, String entityName) {
        Set<String> cfgFields = new HashSet<>(fields);
        cfgFields.removeAll(props);
        String pushCfgFieldMsg = "";
        if (!cfgFields.isEmpty()) {
            pushCfgFieldMsg = String.join(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getInfo(), cfgFields);
            pushCfgFieldMsg = HCSIErrInfoEnum.PUSH_CFG_ERROR.getErrInfo(entityName, pushCfgFieldMsg);
        }
        return pushCfgFieldMsg;
    }

    /**
     * Copies each mapping into data under its receive name and reads the value by its source path.
     * The property type is looked up on hcsi_calperson by the receive name, so a value becomes a
     * list of fbasedataid_id longs only when that name is a multi-basedata field there. Null
     * values are skipped instead of being stored as null entries.
     */
    private static void initPushData(DynamicObject dynamicObject, Map<String, String> defaultPushFieldCfgMap,
                    Map<String, IDataEntityProperty> calPersonFields, Map<String, Object> data) {
        for (Map.Entry<String, String> entry : defaultPushFieldCfgMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            IDataEntityProperty iDataEntityProperty = calPersonFields.get(key);
            Object value;
            if (iDataEntityProperty instanceof MulBasedataProp) {
                value = dynamicObject.getDynamicObjectCollection(val).stream().map(
                        dyObj -> dyObj.getLong("fbasedataid_id")).collect(Collectors.toList());
            } else {
                value = dynamicObject.get(val);
            }
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    /**
     * Applies the single active push configuration to the default mappings in place. Every row is
     * recorded for the log line. Rows with a blank push or receive field are skipped, delete rows
     * remove a default mapping, and other rows are collected and applied after the loop.
     */
    private static void getSiPushCfg(Map<String, String> defaultPushFieldCfgMap) {
        Map<String, String> pushFieldCfgMap = new HashMap<>(16);
        HRBaseServiceHelper helper =  HRBaseServiceHelper.create("hcsi_sipushcfg");
        StringJoiner pushCfgSj = new StringJoiner(",");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        // 社保推送配置表应该只有一条数据
        DynamicObject[] siPushCfgDyArr = helper.loadDynamicObjectArray(filter.toArray());
        // 仅有一条时使用该配置
        if (siPushCfgDyArr != null && siPushCfgDyArr.length == 1) {
            DynamicObject siPushCfgDy = siPushCfgDyArr[0];
            DynamicObjectCollection entryEntityCfg = siPushCfgDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntityCfg) {
                String pushField = entity.getString("pushfield");
                String receiveField = entity.getString("receivefield");
                boolean isdelete = entity.getBoolean("isdelete");
                pushCfgSj.add(entity.getString("seq") + ":" + pushField + ":" +
                        receiveField + ":" + isdelete);
                // 推送字段或者接收字段不能为空
                if (HRStringUtils.isEmpty(pushField) || HRStringUtils.isEmpty(receiveField)) {
                    continue;
                }
                pushField = pushField.trim();
                receiveField = receiveField.trim();
                // 删除字段，将默认推送配置作废
                if (isdelete) {
                    // A delete row cancels the default only when its push field equals the current
                    // mapping exactly. Example: the default x to x.id is removed by push x.id,
                    // receive x, but is left alone by push x, receive x.
                    if (pushField.equals(defaultPushFieldCfgMap.get(receiveField))) {
                        defaultPushFieldCfgMap.remove(receiveField);
                    }
                } else {
                    // Non-delete rows are held back rather than written straight in, so a delete
                    // row cannot cancel a mapping that the same configuration adds. A later row
                    // for the same receive field replaces an earlier one.
                    pushFieldCfgMap.put(receiveField, pushField);
                }
            }
        }
        // The held-back mappings override defaults that have the same receive name.
        defaultPushFieldCfgMap.putAll(pushFieldCfgMap);
        log.info("CalResultPushHelper.getCalPersonByIds: pushCfgSj={}, defaultPushFieldCfgMap={}", pushCfgSj.toString(),
                defaultPushFieldCfgMap.toString());
    }

    /**
     * 默认推送字段，推送入参名称 = 推送的接受字段的字段名称
     */
    private static Map<String, String> getDefaultPushCfg(Map<String, IDataEntityProperty> calPersonFields,
                    Map<String, IDataEntityProperty> insuranceDataFields) {
        // Works on a copy so the caller's field map is not changed; retainAll keeps only names
        // present on both entities.
        Map<String, IDataEntityProperty> currCalPersonFields = new HashMap<>(calPersonFields);
        currCalPersonFields.keySet().retainAll(insuranceDataFields.keySet());
        Map<String, String> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> calPersonEntry : currCalPersonFields.entrySet()) {
            String field = calPersonEntry.getKey();
            IDataEntityProperty calPersonProperty = calPersonEntry.getValue();
            // 不为空，且他们的类型和别名都不能为空
            IDataEntityProperty insuranceDataProperty = insuranceDataFields.get(field);
            // A shared name qualifies only when both properties have a non-empty alias and either
            // the same property class or both are basedata properties. A basedata field is
            // therefore accepted even when the concrete classes differ.
            boolean isValid = insuranceDataProperty != null && calPersonProperty != null &&
                    !HRStringUtils.isEmpty(calPersonProperty.getAlias()) &&
                    !HRStringUtils.isEmpty(insuranceDataProperty.getAlias()) &&
                    (insuranceDataProperty.getClass() == calPersonProperty.getClass() ||
                            (insuranceDataProperty instanceof BasedataProp &&
                                    calPersonProperty instanceof BasedataProp));
            if (isValid) {
                // Basedata fields are read through their id. Example: a shared basedata field x
                // maps x to x.id, while a plain field y maps y to y.
                if (calPersonProperty instanceof BasedataProp) {
                    fieldMap.put(field, field + ".id");
                } else {
                    fieldMap.put(field, field);
                }
            }
        }
        return fieldMap;
    }

    /**
     * Adds the mapping paths to the comma-separated field list, trimming entries and dropping
     * blanks. The set removes duplicates, and the joined order is unspecified. Example: "a,b" with
     * values {b, c.id} gives a, b and c.id in some order.
     */
    private static String buildSelectFields(String fields, Map<String, String> fieldMap) {
        if (fieldMap == null || fieldMap.isEmpty()) {
            return fields;
        }
        String[] split = fields.split(",");
        Set<String> existsFields = Arrays.stream(split)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(field -> !field.isEmpty())
                .collect(Collectors.toSet());
        existsFields.addAll(fieldMap.values());
        return String.join(",", existsFields);
    }

    public static void sendPushMsg(List<Long> ids, String type, Long logId, String withholdtype, String withholddate,
            Long payrollgroup) {
        // Publishes on a background thread, so the caller returns before any message is sent, and
        // a publish failure is thrown inside that task, not to the caller.
        ThreadPools.executeOnce("INSURANCE_CALRESULT_PUSHMSG_POOL_ASYNC", () -> {
            // 每500条发一次消息
            List<List<Long>> subList = Lists.partition(ids, 500);

            // A failure ends the loop, so the batches after the failing one are not published.
            try {
                for (List<Long> batchIds : subList) {
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("ids", batchIds);
                    params.put("type", type);
                    params.put("logId", logId);
                    params.put("withholdtype", withholdtype);
                    params.put("withholddate", withholddate);
                    params.put("payrollgroup", payrollgroup);
                    HRProducerServiceHelper.publish("swc", "hsas_insurancedata_queue", params);
                }
            } catch (HRException e) {
                log.error("sendPushMsg error", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        });
    }

    /**
     * Records one batch of outcomes for a push log. Under a per-log distributed lock it adds the
     * counts, loads the affected persons, builds detail rows and person status changes, and saves
     * the log, details and persons in one new transaction. When the counts reach the total, it
     * recomputes the task status and releases the task mutexes.
     */
    public static void updateLog(String pushType, List<Long> successIds, Map<Long, String> failReasonMap,
            Long logId) {
        String lockKey = String.format(Locale.ROOT, "update_hcsi_pushlog_%s", logId);
        DLock lock = DLock.create(lockKey);
        try {
            // The lock is awaited for up to 300000 ms (five minutes), so batches for the same log
            // update the counters one at a time. If the lock is not obtained, nothing is saved and
            // only an error is logged.
            if (lock.tryLock(300000L)) {
                HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
                DynamicObject pushLog = logHelper.loadOne("id,total,success,fail,modifytime,endtime,pushstatus",
                        new QFilter("id", "=", logId).toArray());
                updateLogField(successIds, failReasonMap, pushLog);
                // 处理推送明细
                HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                // Successes and failures are loaded together; failures are keyed by person id.
                List<Long> calpersonIds = new ArrayList<>(successIds);

                if (failReasonMap != null && !failReasonMap.isEmpty()) {
                    calpersonIds.addAll(failReasonMap.keySet());
                }
                DynamicObject[] calpersons = getCalpersonInfoForLogEntry(calpersonHelper, calpersonIds);
                DynamicObject newPushLogDy = addLogEntry(pushType, failReasonMap, pushLog.getLong("id"),
                        calpersons);
                // Log counters, detail rows and person statuses commit or roll back together in
                // this new transaction.
                TXHandle txHandle = TX.requiresNew();
                try {
                    logHelper.updateOne(pushLog);
                    // Only non-empty collections are saved; which ones addLogEntry filled depends
                    // on the push type.
                    for (String entity : PUSH_ENTITY_LIST) {
                        DynamicObjectCollection entityColl = newPushLogDy.getDynamicObjectCollection(entity);
                        if (entityColl != null && !entityColl.isEmpty()) {
                            logHelper.save(entityColl);
                        }
                    }
                    calpersonHelper.update(calpersons);
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error("更新推送日志报错：", e);
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                } finally {
                    txHandle.close();
                }
                // These are the counters updateLogField has just set, so completion is judged on
                // the values that were saved.
                int total = pushLog.getInt("total");
                int success = pushLog.getInt("success");

                int fail = pushLog.getInt("fail");
                // 推送完成 更新任务状态，释放互斥锁
                if (total == success + fail) {
                    // Task ids come from the cache entry that generatePushRecordAndUpdatePersons
                    // wrote under this log id.
                    List taskIds = SITAppCache.get("hcsi")
                            .get(String.format(Locale.ROOT, "log_with_tasks_cache_%s", logId), List.class);
                    updateInsurTaskPushStatusAndCount(taskIds);
                    // 找到对应的任务，逐一解锁
                    if (taskIds != null) {
                        for (Object taskId : taskIds) {
                            // Type 1 releases the donothing_push mutex and any other type releases
                            // donothing_unpush. These are the same operation keys that
                            // checkPushedCalPersonDys uses for its permission check.
                            if (SITStringUtils.equals(pushType, "1")) {
                                // 释放 互斥锁
                                MutexHelper.release("hcsi_sinsurtask", "donothing_push",
                                        String.valueOf(taskId));
                            } else {
                                // 释放 互斥锁，撤回
                                MutexHelper.release("hcsi_sinsurtask", "donothing_unpush",
                                        String.valueOf(taskId));
                            }
                        }
                    }
                }
            } else {
                log.error("获取分布式锁超时");
            }
        } catch (Exception ex) {
            log.error("更新推送日志报错", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            lock.close();
        }
    }

    /**
     * Recomputes each task's pushcount and pushstatus from its current persons. pushcount is the
     * number of persons in pushed status. pushstatus is 0 when a task has no persons or only
     * notpush ones, 2 when all are pushed, and 1 for any other mix. Example: persons pushed,
     * pushed and notpush give pushcount 2 and pushstatus 1.
     */
    private static void updateInsurTaskPushStatusAndCount(Collection<Long> sinsurTaskIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask", "in", sinsurTaskIds);
        DynamicObjectCollection calPersons = helper
                .queryOriginalCollection("sinsurtask.id,pushstatus", new QFilter[] {filter});

        // When none of the tasks has persons, the task rows are left untouched.
        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }

        Map<Long, Set<String>> pushStatusSetMap = new HashedMap(sinsurTaskIds.size());
        Map<Long, Integer> pushedCountMap = new HashedMap(sinsurTaskIds.size());

        for (DynamicObject calPerson : calPersons) {
            String pushStatus = calPerson.getString("pushstatus");
            Long sinsurTaskId = calPerson.getLong("sinsurtask.id");
            // Each task collects the distinct statuses of its persons, and its pushed persons are
            // counted in pushedCountMap.
            Set<String> pushStatusSet = pushStatusSetMap.computeIfAbsent(sinsurTaskId, (key) -> new HashSet<>(3));
            pushStatusSet.add(pushStatus);
            if ("pushed".equals(pushStatus)) {
                pushedCountMap.put(sinsurTaskId, pushedCountMap.getOrDefault(sinsurTaskId, 0) + 1);
            }
        }

        // 更新任务推送状态和次数
        helper.setEntityName("hcsi_sinsurtask");

        // The same helper now points at hcsi_sinsurtask for this query and for the save below.
        DynamicObject[] sinsurTasks = helper.query("id,pushstatus,pushcount",
                new QFilter[] {new QFilter("id", "in", sinsurTaskIds)});
        if (sinsurTasks == null || sinsurTasks.length == 0) {
            return;
        }

        for (DynamicObject sinsurTask : sinsurTasks) {
            Long sinsurTaskId = sinsurTask.getLong("id");
            sinsurTask.set("pushcount", pushedCountMap.getOrDefault(sinsurTaskId, 0));
            Set<String> pushStatusSet = pushStatusSetMap.getOrDefault(sinsurTaskId, new HashSet<>(0));

            if (pushStatusSet.isEmpty() || pushStatusSet.size() == 1 && pushStatusSet.contains("notpush")) {
                sinsurTask.set("pushstatus", "0");
            } else if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                sinsurTask.set("pushstatus", "2");
            } else {
                sinsurTask.set("pushstatus", "1");
            }
        }
        helper.save(sinsurTasks);
    }

    /**
     * Adds this batch to the stored counters. Example: total 1000, success 500 and fail 0,
     * followed by 480 successes and 20 failures, give success 980 and fail 20. Since 980 + 20
     * equals 1000, endtime is set and pushstatus becomes 1. total is written back unchanged.
     */
    private static void updateLogField(List<Long> successIds, Map<Long, String> failReasonMap, DynamicObject pushLog) {
        int total = pushLog.getInt("total");
        int success = pushLog.getInt("success");
        int fail = pushLog.getInt("fail");
        success = successIds.size() + success;
        if (failReasonMap != null) {
            fail += failReasonMap.size();
        }
        pushLog.set("total", total);
        pushLog.set("success", success);
        pushLog.set("fail", fail);
        pushLog.set("modifytime", new Date());
        if (total == success + fail) {
            pushLog.set("endtime", new Date());
            pushLog.set("pushstatus", "1");
        }
    }

    /**
     * Builds an unsaved log object whose entry collections hold this batch's detail rows, and sets
     * pushstatus, batchid and pushlognew on the given persons, which the caller saves. Types other
     * than 1 and 2 change nothing.
     */
    private static DynamicObject addLogEntry(String type, Map<Long, String> failReasonMap, Long pushLogId,
            DynamicObject[] calpersons) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        DynamicObject newPushLogDy = logHelper.generateEmptyDynamicObject();
        MainEntityType metatype = EntityMetadataCache.getDataEntityType("hcsi_insurpushlog");
        // Read through the first person's push log, so this is the code-rule batch number that
        // initPushLog stored for the run.
        String batchId = getBatchId(calpersons);
        switch (type) {
            case "1":
                EntityType entityType = metatype.getAllEntities().get("pushfailentity");
                // Maximum length of the failure-reason text field, read from metadata so reasons
                // can be cut before saving.
                int pushFailCalPersonMaxLenth = ((TextProp)entityType.getProperties().get("pushfailreason")).getMaxLenth();
                DynamicObjectCollection pushfailentity = newPushLogDy
                        .getDynamicObjectCollection("pushfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    // A person without a failure reason becomes pushed and is linked to this log
                    // and batch; a person with one gets a pushfailentity row.
                    if (failReasonMap == null || !failReasonMap.containsKey(id)) {
                        calperson.set("pushstatus", "pushed");
                        calperson.set("pushlognew", pushLogId);
                        calperson.set("batchid", batchId);
                    } else {
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("pfid", pushLogId);
                        instance.set("pushfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("pushfailemployee", calperson.getLong("employee.id"));
                        instance.set("pushfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("pushfailcalperson", calperson.getLong("id"));
                        instance.set("pushfailstatus", "0");
                        String pushfailreason = failReasonMap.get(calperson.getLong("id"));
                        // Reasons longer than the field are cut to its length, and a non-positive
                        // length leaves the text as it is. Example: with a limit of 255, a
                        // 300-character reason keeps its first 255 characters.
                        if(pushfailreason != null && pushfailreason.length() > pushFailCalPersonMaxLenth && pushFailCalPersonMaxLenth > 0) {
                            pushfailreason = pushfailreason.substring(0, pushFailCalPersonMaxLenth);
                        }
                        instance.set("pushfailreason", pushfailreason);
                        instance.set("pushfailbatchid", batchId);
                        instance.set("pushfailempposorgrel", calperson.getLong("empposorgrel.id"));
                        instance.set("pushfailassignment", calperson.getLong("empposorgrel.assignment.id"));
                        pushfailentity.add(instance);
                        calperson.set("pushstatus", "notpush");
                        calperson.set("batchid", null);
                        calperson.set("pushlognew", null);

                    }
                }
                break;
            // For a recall, a person with a failure reason stays pushed and gets a callfailentity
            // row. Every other person gets a calllentity row, returns to notpush and has its batch
            // and log link cleared.
            case "2":
                EntityType calllentityType = metatype.getAllEntities().get("calllentity");
                EntityType callfailentityType = metatype.getAllEntities().get("callfailentity");
                DynamicObjectCollection calllentity = newPushLogDy
                        .getDynamicObjectCollection("calllentity");
                DynamicObjectCollection callfailentity = newPushLogDy
                        .getDynamicObjectCollection("callfailentity");
                int callfailreasonMaxLength = ((TextProp)callfailentityType.getProperties().get("callfailreason")).getMaxLenth();
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    String errMSg = failReasonMap == null ? null : failReasonMap.get(id);
                    if (errMSg != null) {
                        // Recall failure reasons are cut to the maximum length of the
                        // callfailreason field.
                        if(errMSg.length() > callfailreasonMaxLength) {
                            errMSg = errMSg.substring(0, callfailreasonMaxLength);
                        }
                        DynamicObject instance = (DynamicObject) callfailentityType.createInstance();
                        instance.set("cffid", pushLogId);
                        instance.set("callfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callfailemployee", calperson.getLong("employee.id"));
                        instance.set("callfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callfailcalperson", calperson.getLong("id"));
                        instance.set("callfailstatus", "0");
                        instance.set("callfailreason", errMSg);
                        instance.set("callfailbatchid", batchId);
                        instance.set("callfailempposorgrel", calperson.getLong("empposorgrel.id"));
                        instance.set("callfailassignment", calperson.getLong("empposorgrel.assignment.id"));
                        callfailentity.add(instance);
                        calperson.set("pushstatus", "pushed");
                    } else {
                        DynamicObject instance = (DynamicObject) calllentityType.createInstance();
                        instance.set("csfid", pushLogId);
                        instance.set("callsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callemployee", calperson.getLong("employee.id"));
                        instance.set("callsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callcalperson", calperson.getLong("id"));
                        instance.set("callstatus", "1");
                        instance.set("callbatchid", batchId);
                        instance.set("callempposorgrel", calperson.getLong("empposorgrel.id"));
                        instance.set("callassignment", calperson.getLong("empposorgrel.assignment.id"));
                        calllentity.add(instance);
                        calperson.set("pushstatus", "notpush");
                        calperson.set("batchid", null);
                        calperson.set("pushlognew", null);
                    }
                }
                break;
            default:
                break;
        }
        return newPushLogDy;
    }

    /**
     * Loads exactly the fields that addLogEntry and getBatchId read, including pushlog for the
     * batch lookup.
     */
    private static DynamicObject[] getCalpersonInfoForLogEntry(HRBaseServiceHelper calpersonHelper,
            Collection<Long> ids) {
        return calpersonHelper.load("id,sinsurfilev.id,employee.id,sinsurperiod.id,batchid,pushstatus,pushlognew.id"
                + ",pushlog,empposorgrel.id,empposorgrel.assignment.id",
                new QFilter("id", "in", ids).toArray());
    }

    /**
     * Current time as a 14-character yyyyMMddHHmmss string in the default time zone.
     */
    private static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * Starts a push or recall run. The log gets a new global id and a code-rule batch number, and
     * the persons are marked and linked to it. Both saves and the cache entry of task ids happen
     * inside one new transaction. Messages are published only after that transaction closes
     * without error, so a failed save sends nothing.
     */
    public static void generatePushRecordAndUpdatePersons(String pushType, DynamicObject[] socInsurancePersonDys,
            Collection<Long> socInsuranceCalIds, String withholdtype, String withholddate, Long payrollgroup) {
        HRBaseServiceHelper pushLogHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        DynamicObject pushLogDy = pushLogHelper.generateEmptyDynamicObject();
        long logId = DB.genGlobalLongId();
        String batchId = CodeRuleHelper.getNumber(pushLogDy, null);
        initPushLog(pushLogDy, logId, pushType, batchId, socInsurancePersonDys.length, withholdtype, withholddate,
                payrollgroup);
        // pushLogDy already holds logId at this point, because initPushLog set it.
        updateInsurancePersonPushStatus(socInsurancePersonDys, pushType, pushLogDy.getLong("id"));

        TXHandle txHandle = TX.requiresNew();
        try {
            pushLogHelper.saveOne(pushLogDy);
            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
            personHelper.update(socInsurancePersonDys);
            // 将本次推送逻辑中任务数据，存入缓存
            SITAppCache.get("hcsi")
                    .put(String.format(Locale.ROOT, "log_with_tasks_cache_%s", logId), socInsuranceCalIds);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

        // Message ids come from the given persons in array order, so every person marked above is
        // sent.
        List<Long> personIds = Arrays.stream(socInsurancePersonDys)
                .map(period -> period.getLong("id")).collect(Collectors.toList());
        sendPushMsg(personIds, pushType, logId, withholdtype, withholddate, payrollgroup);

    }

    /**
     * Type 1 marks persons as pushing and any other type marks them as recalling. These are the
     * two statuses that resendLogMsg and setLogFail search for to find unfinished persons.
     */
    private static void updateInsurancePersonPushStatus(DynamicObject[] socInsurancePersonDys, String pushType,
            long pushLogId) {
        for (DynamicObject socInsurancePersonDy : socInsurancePersonDys) {
            if (SITStringUtils.equals(pushType, "1")) {
                socInsurancePersonDy.set("pushstatus", "pushing");
            } else {
                socInsurancePersonDy.set("pushstatus", "recalling");
            }
            socInsurancePersonDy.set("pushlog", pushLogId);
        }
    }

    /**
     * Fills a new log record in memory for the caller to save. The number is P or R followed by
     * the batch id for types 1 and 2, and stays unset for other types. success and fail start at 0
     * so updateLogField can add to them, and repushnum starts at 0 for rePushFailedLog.
     */
    private static void initPushLog(DynamicObject pushLogDy, long logId, String pushType, String batchId,
            int personAccount, String withholdtype, String withholddateStr, Long payrollgroup) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();

        // 给日志赋初值
        if (SITStringUtils.equals(pushType, "1")) {
            pushLogDy.set("number", "P" + batchId);
        } else if (SITStringUtils.equals(pushType, "2")) {
            pushLogDy.set("number", "R" + batchId);
        }
        pushLogDy.set("id", logId);// 主键
        pushLogDy.set("pushtype", pushType);// 推送类型
        pushLogDy.set("pushstatus", "0");// 推送状态
        pushLogDy.set("total", personAccount);// 总数
        pushLogDy.set("success", 0);// 成功数
        pushLogDy.set("fail", 0);// 失败数
        pushLogDy.set("creator", currUserId);// 创建人
        pushLogDy.set("starttime", currentDate);// 推送开始（当前）时间
        pushLogDy.set("batchid", batchId);
        pushLogDy.set("modifier", currUserId);
        pushLogDy.set("modifytime", currentDate);// 修改时间
        pushLogDy.set("createtime", currentDate);
        pushLogDy.set("withholdtype", withholdtype);
        pushLogDy.set("payrollgroup", payrollgroup);
        Date withholddate = null;
        // withholddate arrives as a yyyy-MM string, the same format resendLogMsg writes back. An
        // empty value stores null, and an unparsable one throws KDBizException.
        if (SITStringUtils.isNotEmpty(withholddateStr)) {
            try {
                withholddate = SITDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        pushLogDy.set("withholddate", withholddate);
        pushLogDy.set("repushnum", 0);
    }

    /**
     * Splits the requested persons into those that may be pushed or recalled, which are added to
     * couldPushedCalPersonDys, and those that may not, whose messages and ids go into the errInfo
     * and errCalPeronIds lists of the result data. Any rejected person makes the whole result
     * unsuccessful, though the eligible persons stay in the caller's list.
     */
    public static ApiResult checkPushedCalPersonDys(Collection<Long> calPersonIds, String pushType,
            List<DynamicObject> couldPushedCalPersonDys, String entityNumber) {
        long startTime = System.currentTimeMillis();
        ApiResult apiResult = new ApiResult();
        JSONObject errInfoJson = new JSONObject();
        apiResult.setData(errInfoJson);
        List<String> errorList = new ArrayList<>(10);
        List<Long> errCalPeronIds = new ArrayList<>(10);
        errInfoJson.put("errInfo", errorList);
        errInfoJson.put("errCalPeronIds", errCalPeronIds);
        List<Long> tmpCalPersonIds = calPersonIds == null ? new ArrayList<>(0) : new ArrayList<>(calPersonIds);
        DynamicObject[] personDys;
        // A query failure is logged and rethrown as KDBizException before any result is built.
        try {
            personDys = SITMultithreadedQueryHelper.getInstance().getData("hcsi_calperson",
                    "id,filenumberdb,pushstatus,pushlog,batchid,calstatus,sinsurtask.id",
                    tmpCalPersonIds, "");
        } catch (Exception ex) {
            log.error("CalResultPushHelper.checkPushedCalPersonDys, error info is: ", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        // The operation key selects which data rules apply; the same keys name the task mutexes
        // that updateLog releases.
        String operateKey = null;
        if ("1".equals(pushType)) {
            operateKey = "donothing_push";
        } else if ("2".equals(pushType)) {
            operateKey = "donothing_unpush";
        }
        log.info("CalResultPushHelper.checkPushedCalPersonDys: step1 cost time = {}", System.currentTimeMillis() - startTime);
        // 获取数据权限规则
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_calperson",
                        operateKey);
        QFilter filter = new QFilter("id", "in", tmpCalPersonIds);
        // When no rule list comes back, the always-false condition 1 != 1 is added, so the query
        // finds nothing and every person counts as lacking permission.
        if (authorizedDataRuleQFilters != null) {
            authorizedDataRuleQFilters.forEach(filter::and);
        } else {
            // 没有权限，将全部数据过滤
            filter.and(new QFilter("1", "!=", 1));
        }
        log.info("CalResultPushHelper.checkPushedCalPersonDys: step2 cost time = {}", System.currentTimeMillis() - startTime);
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection hasPermDatas = calPersonHelper
                .queryOriginalCollection("id", filter.toArray());
        // Only ids are kept; each loaded person is tested against this set below.
        Set<Long> hasPermIds = hasPermDatas.stream().map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        log.info("CalResultPushHelper.checkPushedCalPersonDys: step3 cost time = {}", System.currentTimeMillis() - startTime);
        // This parameter check runs after both queries. No loaded persons, a type outside
        // PUSH_AND_RECALL_TYPE_SET or an empty entityNumber returns the params error without
        // checking any person.
        if (personDys == null || personDys.length == 0
                || !KDSocInsuranceSdkHelper.PUSH_AND_RECALL_TYPE_SET.contains(pushType)
                || HRStringUtils.isEmpty(entityNumber)) {
            apiResult.setSuccess(false);
            apiResult.setMessage(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrInfo());
            apiResult.setErrorCode(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrCode());
            return apiResult;
        }
        for (DynamicObject personDy : personDys) {
            String pushStatusInDb = personDy.getString("pushstatus");
            String calStatusInDb = personDy.getString("calstatus");
            // 社保档案编号
            String sinsurFileNumber = personDy.getString("filenumberdb");
            Long calPersonId = personDy.getLong("id");
            // A push needs pushstatus notpush and calstatus 2, and a recall needs pushstatus
            // pushed. Status is checked before permission, so each rejected person gets exactly
            // one message.
            if (SITStringUtils.equals(pushType, "1")) {
                if (!(SITStringUtils.equals(pushStatusInDb, "notpush")
                        && SITStringUtils.equals(calStatusInDb, "2"))) {
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION
                            .getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            } else if (SITStringUtils.equals(pushType, "2")) {
                if (!(SITStringUtils.equals(pushStatusInDb, "pushed"))) {
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION
                            .getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            }
            // 无数据权限的记录不可推送或撤回
            if (!hasPermIds.contains(personDy.getLong("id"))) {
                if (SITStringUtils.equals(pushType, "2")) {
                    errorList.add(HCSIErrInfoEnum.NO_PERM_DATA_TO_UNPUSH
                            .getErrInfo(sinsurFileNumber));
                } else {
                    errorList.add(HCSIErrInfoEnum.NO_PERM_DATA_TO_PUSH
                            .getErrInfo(sinsurFileNumber));
                }
                errCalPeronIds.add(calPersonId);
                continue;
            }
            couldPushedCalPersonDys.add(personDy);
        }
        // The message is left empty because the per-person texts are in errInfo; the error code
        // follows the push type.
        if (!errorList.isEmpty()) {
            String errorCode = SITStringUtils.equals(pushType, "1")
                    ? HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrCode()
                    : HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrCode();
            apiResult.setSuccess(false);
            apiResult.setMessage("");
            apiResult.setErrorCode(errorCode);
            return apiResult;
        }
        log.info("CalResultPushHelper.checkPushedCalPersonDys: step4 cost time = {}", System.currentTimeMillis() - startTime);
        // On success the data still holds the two lists, both empty.
        return ApiResult.success(errInfoJson);
    }

    // 成功发起推送或撤回之后，记录操作日志
    public static void addPushOperateLog(String pushType, String entityName) {
        // Writes an operation log entry for the given entity. Inside this method, the local
        // AppLogInfo named log hides the class logger.
        AppLogInfo log = new AppLogInfo();
        // 参数填充
        log.setBizAppID("2AXKDRPJUQ77");
        log.setBizObjID(entityName);

        // 操作名称
        if (SITStringUtils.equals(pushType, "1")) {
            log.setOpName(SocialOperationEnum.OP_PUSH.getOperationName());
            log.setOpDescription(ResManager.loadKDString("已成功发起推送", "CalResultPushHelper_0", "sit-hcsi-business"));
        } else {
            log.setOpName(SocialOperationEnum.OP_UNPUSH.getOperationName());
            log.setOpDescription(ResManager.loadKDString("已成功发起撤回", "CalResultPushHelper_1", "sit-hcsi-business"));
        }
        // 写入日志
        LogServiceHelper.addLog(log);
    }

    public static ListShowParameter getPushLogListForm() {
        // Parameters for opening the hcsi_insurpushlog list in a new main tab, with the right flag
        // set to true.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_insurpushlog");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    /**
     * @param dataIds 弹窗前 自算结果列表选中的id
     * @return 推送弹窗的表单参数
     */
    public static FormShowParameter getPushStartForm(List<Long> dataIds) {
        // 创建表单页面参数对象
        FormShowParameter parameter = new FormShowParameter();
        // 设置弹出方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置对应表单标识，将显示这张表单的内容
        parameter.setFormId("hcsi_pushstart");
        // 设置弹窗关闭回调插件
        parameter.setCloseCallBack(
                new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", "hcsi_pushstart"));
        // 自定义参数
        parameter.setCustomParam("dataIds", JSON.toJSONString(dataIds));
        // dataIds travel as a JSON array string; for example, ids 1 and 2 become [1,2].
        return parameter;
    }

    // 重推超时未完成的推送日志
    public static void rePushFailedLog() {
        // Retries push logs still at status 0 whose modifytime is more than 180000 ms (three
        // minutes) old. Logs with repushnum below 5 are republished, and a log that has reached 5
        // is closed by failing its remaining persons. A log is therefore sent at most six times in
        // all.
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        QFilter qFilter = new QFilter("pushstatus", "=", "0");
        Date date = new Date(System.currentTimeMillis() - 3 * 60 * 1000);
        qFilter.and(new QFilter("modifytime", "<", date));
        qFilter.and(new QFilter("repushnum", "<=", 5));

        // 最大次数5
        DynamicObject[] failLogs = logHelper
                .load("id,pushtype,repushnum,withholddate,withholdtype,payrollgroup.id",
                        qFilter.toArray());
        for (DynamicObject failLog : failLogs) {
            int repushnum = failLog.getInt("repushnum");
            if (repushnum < 5) {
                // 重新推送
                resendLogMsg(failLog);
            } else {
                // 标记失败

                setLogFail(failLog);
            }
        }

    }

    /**
     * Closes a stalled log. Every person still pushing or recalling under it gets the same generic
     * error, and updateLog counts them as failures with no successes. If that brings success plus
     * fail up to total, the log ends and the task mutexes are released. toMap keeps the first
     * entry if an id repeats.
     */
    private static void setLogFail(DynamicObject failLog) {
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        long logId = failLog.getLong("id");
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));
        DynamicObject[] pushDatas = calpersonHelper.query("pushstatus", filter.toArray());
        String pushType = failLog.getString("pushtype");
        String errMsg = ResManager.loadKDString("系统错误，请联系管理员", "CalResultPushHelper_2","sit-hcsi-business");
        Map<Long, String> errMap = Arrays.stream(pushDatas).collect(Collectors
                .toMap(pushData -> pushData.getLong("id"), pushData -> errMsg,
                        (oldVal, newVal) -> oldVal));
        updateLog(pushType, new ArrayList<>(10), errMap, logId);
    }

    /**
     * Republishes the persons still pushing or recalling under this log. repushnum is incremented
     * and saved first, so the next scan sees the new count.
     */
    private static void resendLogMsg(DynamicObject failLog) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // 获取剩余待推送人员
        long logId = failLog.getLong("id");
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));
        DynamicObject[] pushDatas = calpersonHelper.query("id", filter.toArray());
        List<Long> personIds = Arrays.stream(pushDatas)
                .map(pushData -> pushData.getLong("id")).collect(Collectors.toList());
        // 修改推送日志中次数
        failLog.set("repushnum", failLog.getInt("repushnum") + 1);
        logHelper.saveOne(failLog);
        String withholdtype = failLog.getString("withholdtype");
        Date withholddate = failLog.getDate("withholddate");
        Long payrollgroup = failLog.getLong("payrollgroup.id");
        // 发送消息
        sendPushMsg(personIds, failLog.getString("pushtype"), logId, withholdtype,
                SITDateTimeUtils.format(withholddate, "yyyy-MM"),
                payrollgroup);
    }

    /**
     * 获取批次号
     * @param dynamicObjects hcsi_calperson数据
     * @return 批次号
     */
    private static String getBatchId(DynamicObject[] dynamicObjects){
        // Returns the batchid of the push log that the first element references, or null for a
        // null or empty array or a missing log. Only the first element's pushlog is read, and the
        // result applies to the whole array.
        String batchId = null;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            QFilter filter = new QFilter("id", "=", dynamicObjects[0].getLong("pushlog"));
            DynamicObject pushLogDy = new HRBaseServiceHelper("hcsi_insurpushlog")
                    .queryOriginalOne("batchid", filter.toArray());
            if (pushLogDy != null) {
                batchId = pushLogDy.getString("batchid");
            }
        }
        return batchId;
    }
}
