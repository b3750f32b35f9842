/*
 * The start: does the host's part and no more. It fills the stand-in store from a JSON data file
 * (default src/example/resources/example-data.json, or the path given as the first argument),
 * sets the request context, makes the calls the host makes and prints what came back and what
 * the store and the queues now hold.
 */
package kd.sit.hcsi.example;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.mservice.RemoteServices;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.declare.repay.RePayCalApiService;
import kd.sit.hcsi.business.declare.service.cal.DclCalService;
import kd.sit.hcsi.business.declare.service.type.DclRecordTypeImpl;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.business.task.UpdateCertificateInfoOfSinsurFileTask;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;

public class HostExample {

    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
        String dataFile = args.length > 0 ? args[0] : "src/example/resources/example-data.json";
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            EntityStore.fill(reader);
        }
        RequestContext context = RequestContext.getOrCreate();
        context.setCurrUserId(1L);
        // The salary module's parameters, as that module answers them: from its records.
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                params -> EntityStore.find("hsbs_salaryparam", params[0]).getValues());

        // A scheduled task, as the scheduler runs it.
        UpdateCertificateInfoOfSinsurFileTask certificateTask = new UpdateCertificateInfoOfSinsurFileTask();
        certificateTask.setTaskId("hcsi_certificate_upgrade");
        certificateTask.execute(context, Collections.emptyMap());
        for (DynamicObject file : EntityStore.list("hcsi_sinsurfile")) {
            System.out.println("file " + file.getPkValue() + " of " + file.getString("employee.name") + ": certificate "
                    + file.getString("certificatetype.name") + " " + file.getString("certificatenumber"));
        }
        System.out.println("task hcsi_certificate_upgrade enabled: "
                + ScheduleServiceHelper.isTaskEnabled("hcsi_certificate_upgrade"));

        // A background job on the pool, as the launch page starts it.
        String launchId = UUID.randomUUID().toString();
        IHRAppCache launchCache = HRAppCache.get("socialCalParam_" + launchId);
        launchCache.put("pageId", "example-page");
        launchCache.put("successCount", 0);
        launchCache.put("failCount", 0);
        SITThreadPoolFactory.getSocialCalThreadPool().submit(new SocialInsuranceCalCheckThread(launchId, 201L,
                Collections.singleton(101L), Collections.singleton(7L), context, null)).get();
        System.out.println("launch " + launchId + ": tasks " + launchCache.get("calTaskIdList", List.class)
                + ", files " + launchCache.get("fileCount", Integer.class) + ", messages "
                + launchCache.get(SinSurCalLaunchMsgHelper.MESSAGES, List.class));

        // An SDK call, as another module makes it.
        List<DynamicObject> details = KDSocInsuranceSdkHelper.getSocialInsuranceCalPersonInfos("id,calstatus",
                Collections.singletonList(new QFilter("sinsurtask", "=", 301L)), null, "id", 0, 10);
        for (DynamicObject detail : details) {
            System.out.println("detail " + detail.getPkValue() + " of task 301: calstatus " + detail.getString("calstatus"));
        }

        // A declaration run, as the record list starts it: the checks, the user's confirmation, the run.
        DclRecordTypeImpl dclRecordType = new DclRecordTypeImpl(201L, Collections.singletonList(101L),
                "donothing_gendclrecord", null, true, false);
        DclCalService dclCalService = new DclCalService(dclRecordType);
        dclRecordType.setAddAndUpdateDclRecord(dclCalService.updateDclRecord());
        dclCalService.prepareUpdateDcl();
        for (DynamicObject record : EntityStore.list("hcsi_dclrecord")) {
            System.out.println("declaration record " + record.getPkValue() + " \"" + record.getString("name") + "\": dclstatus "
                    + record.getString("dclstatus"));
        }

        // A repayment calculation, as another system asks for it through the API.
        Map<String, Object> repayParams = new HashMap<>();
        repayParams.put("personScope", "welfarepayer");
        repayParams.put("welfarepayerIds", Collections.singletonList(101L));
        repayParams.put("welfareTypeIds", Collections.singletonList(7L));
        repayParams.put("repayPeriodIds", Collections.singletonList(201L));
        repayParams.put("payPeriodId", 201L);
        HrApiResponse<List<Map<String, Object>>> repay = new RePayCalApiService().calculate(repayParams);
        DynamicObject repayRecord = EntityStore.find("hcsi_sinsurrepayrecord", repay.getData().get(0).get("recordId"));
        System.out.println("repayment report " + repayRecord.getPkValue() + ": genstatus " + repayRecord.getString("genstatus")
                + ", failures " + repayRecord.getInt("failcount"));

        printState();
    }

    private static void printState() {
        System.out.println("store:");
        for (String entity : EntityStore.entities()) {
            System.out.println("  " + entity + ": " + EntityStore.list(entity).size() + " record(s)");
        }
        System.out.println("queues:");
        for (Map.Entry<String, List<Object>> queue : HRProducerServiceHelper.queues().entrySet()) {
            System.out.println("  " + queue.getKey() + ": " + queue.getValue());
        }
    }
}
