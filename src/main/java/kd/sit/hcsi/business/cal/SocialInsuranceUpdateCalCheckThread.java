/*
 * Pre-checks a batch of social insurance calculation tasks for an update-calculation run, then
 * starts that run for the tasks that pass. The constructor loads the tasks and gathers their
 * welfare payers and period end dates. start() resolves file versions per period and company,
 * drops files whose cal persons are audited or outside the user's data rule, optionally narrows
 * them to caller-specified files, and records a message for each failing task. Counters and totals
 * go to a per-run app cache, which must already hold integer "successCount" and "failCount"
 * values.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.SiCalResultVo;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class SocialInsuranceUpdateCalCheckThread implements Runnable{
	private List<Long> calTaskIdList;

	private Set<Long> welfarePayerIdSet;
	/**
	 * Keyed by period id; tasks that share a period share one entry, whose end date is normalized
	 * by getDayDate.
	 */
	private Map<Long, Date> sinsurPeriodEndDateMap;
	private Map<Long, DynamicObject> calTaskMap;
	private IHRAppCache appCache;
	private final String cacheUUID;
	private RequestContext requestContext;
	private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();
	/**
	 * Caller-specified file bo ids per task id; an empty map stands in for null, so lookups need
	 * no null check.
	 */
	private Map<Long, Collection<Long>> specialFilesMap;
	/**
	 * Filled in start() only for tasks that pass, then handed to the calc service as extend
	 * params.
	 */
	private Map<Long, Collection<Long>> taskSpecialFilesMap;

	private static final Log LOGGER = LogFactory.getLog(SocialInsuranceUpdateCalCheckThread.class);

	public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> calTaskIdList, RequestContext requestContext) {
		this(cacheUUID, calTaskIdList, requestContext, null);
	}

	public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> calTaskIdList, RequestContext requestContext,
			Map<Long, Collection<Long>> specialFilesMap) {
		this.calTaskIdList = calTaskIdList;
		this.cacheUUID = cacheUUID;
		// The UUID scopes this cache to one run; the same UUID keys the launch messages and serves
		// as the calc record id.
		appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
		HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
		QFilter filter = new QFilter("id", "in", calTaskIdList);
		DynamicObject[] tasks = taskHelper.queryOriginalArray(
				"id,number,welfarepayer.id,welfarepayer.name,sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate,taskstatus", new QFilter[]{filter});
		welfarePayerIdSet = new HashSet<>(tasks.length);
		calTaskMap = new HashMap<>(tasks.length);
		sinsurPeriodEndDateMap = new HashMap<>(tasks.length);
		for (DynamicObject task : tasks) {
			welfarePayerIdSet.add(task.getLong("welfarepayer.id"));
			calTaskMap.put(task.getLong("id"), task);
			sinsurPeriodEndDateMap.put(task.getLong("sinsurperiod.id"), SocialInsuranceCalHelper.getDayDate(task.getDate("sinsurperiod.enddate")));
		}
		this.requestContext = requestContext;
		this.specialFilesMap = specialFilesMap != null ? specialFilesMap : Collections.emptyMap();
		this.taskSpecialFilesMap = new HashMap<>(calTaskIdList.size());
	}

	@Override
	public void run() {
		try {
			this.start();
		} catch (Throwable throwable) {
			// Logged and rethrown, so the failure still reaches the executing thread.
			LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceUpdateCalCheckThread.run error", throwable);
			throw throwable;
		}
	}

	public void start() {
		LOGGER.info("SIT_HCSI_SINSURTASK start to check update cal");
		// Copies the submitter's context onto this thread so that later queries and data-rule
		// filters run as that user.
		RequestContext.copyAndSet(requestContext);
		Table<Long, Long, Map<Long, Long>> companyTable = HashBasedTable.create(16, 64);
		// One file check per distinct period covers every welfare payer in the batch; rows are
		// period id and columns company id, so a task later looks up (its period, its welfare
		// payer).
		for (Map.Entry<Long, Date> entry : sinsurPeriodEndDateMap.entrySet()) {
			SocialCalCertService socialCalCertService = new SocialCalCertService();
			SiCalResultVo siCalResultVo = socialCalCertService.checkFileAndGetFileVIds(welfarePayerIdSet, entry.getValue(), null,
					"hcsi_sinsurtask");
			Map<Long, Map<Long, Long>> companyIdAndRefFileVIdsMap = siCalResultVo.getCompanyIdAndFileBoIdAndFileVIdMap();
			companyIdAndRefFileVIdsMap.forEach((companyId, fileBoIdAndFileVIdMap) -> {
				companyTable.put(entry.getKey(), companyId, fileBoIdAndFileVIdMap);
			});
		}
		appCache.put("resultMap", new HashMap<>(16));
		Set<Long> needDeleteTaskSet = new HashSet<>(calTaskIdList.size());
		Map<Long, Set<Long>> unAuthorizedFileIdSetMap = new HashMap<>(64);
		// Also fills needDeleteTaskSet and unAuthorizedFileIdSetMap as side effects.
		Map<Long, Set<Long>> auditFileIdSetMap = this.collectAuditAndUnauthorizedFileIdSetMap(needDeleteTaskSet, unAuthorizedFileIdSetMap);
		List<Long> successTaskIdList = new ArrayList<>(calTaskIdList.size());
		List<Long> failTaskIdList = new ArrayList<>(calTaskIdList.size());
		Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(calTaskIdList.size());
		int fileCount = 0;
		int index = 0;
		for (Long calTaskId : calTaskIdList) {
			boolean isEnd = index == calTaskIdList.size() - 1;
			int addSuccessCount = 0;
			// Starts as a failure and flips to one success on the passing path, so each task adds
			// exactly one to the progress counters.
			int addFailCount = 1;
			DynamicObject calTask = calTaskMap.get(calTaskId);
			StringJoiner errMsgSj = new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo());
			// Status "1" marks the task as closed; its error skips all file checks below.
			if ("1".equals(calTask.getString("taskstatus"))) {
				errMsgSj.add(CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(calTask.getString("number")));
			}
			Map<Long, Long> fileBoIdAndFileVIdMap = new HashMap<>(0);
			if (errMsgSj.length() == 0) {
				Long sinsurPeriodId = calTask.getLong("sinsurperiod.id");
				Long welfarePayerId = calTask.getLong("welfarepayer.id");
				String sinsurPeriodName = calTask.getString("sinsurperiod.name");
				String welfarePayerName = calTask.getString("welfarepayer.name");
				Set<Long> auditedFileIdSet = auditFileIdSetMap.getOrDefault(calTaskId, new HashSet<>(0));
				Set<Long> unAuthorizedFileIdSet = unAuthorizedFileIdSetMap.getOrDefault(calTaskId, new HashSet<>(0));
				Map<Long, Long> srcFileBoIdAndFileVIdMap = companyTable.get(sinsurPeriodId, welfarePayerId);
				if (srcFileBoIdAndFileVIdMap != null) {
					// Copied so that the removals below leave the shared table untouched for other
					// tasks.
					fileBoIdAndFileVIdMap = new HashMap<>(srcFileBoIdAndFileVIdMap);
				}
				// Removing through the keySet view also removes the mapped version ids.
				fileBoIdAndFileVIdMap.keySet().removeAll(auditedFileIdSet);
				fileBoIdAndFileVIdMap.keySet().removeAll(unAuthorizedFileIdSet);
				
				boolean isEmptyBeforeIntersect = fileBoIdAndFileVIdMap.isEmpty();
				
				Collection<Long> specifiedFileBoIds = specialFilesMap.getOrDefault(calTaskId, Collections.emptyList());
				// The intersection applies only when files remain: files {A,B,C} with specified
				// {B,D} leave {B}; specified {D} leaves nothing, which fails the task.
				if (!specifiedFileBoIds.isEmpty() && !isEmptyBeforeIntersect) {
					fileBoIdAndFileVIdMap.keySet().retainAll(specifiedFileBoIds);
					if (fileBoIdAndFileVIdMap.isEmpty()) {
						LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceUpdateCalCheckThread: calTaskId={}, no matching files after intersecting with specified files", calTaskId);
					}
				}
				
				// A task in needDeleteTaskSet passes even with no files, and then gets an empty
				// file set.
				if (fileBoIdAndFileVIdMap.isEmpty() && !needDeleteTaskSet.contains(calTaskId)) {
					LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceUpdateCalCheckThread: calTaskId={}, no files, emptyBeforeIntersect={}", calTaskId, isEmptyBeforeIntersect);
					errMsgSj.add(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo(calTask.getString("number"), welfarePayerName, sinsurPeriodName));
				}
			}
			if (errMsgSj.length() == 0) {
				// Values are file version ids, so the calc service receives versions rather than
				// bo ids.
				calTaskToFileMap.put(calTaskId, new HashSet<>(fileBoIdAndFileVIdMap.values()));
				Collection<Long> taskSpecifiedFiles = specialFilesMap.getOrDefault(calTaskId, Collections.emptyList());
				if (!taskSpecifiedFiles.isEmpty()) {
					taskSpecialFilesMap.put(calTaskId, taskSpecifiedFiles);
				}
				successTaskIdList.add(calTaskId);
				fileCount += fileBoIdAndFileVIdMap.size();
				++addSuccessCount;
				--addFailCount;
			} else {
				this.msgHelper.addMessage(this.cacheUUID, errMsgSj.toString());
				failTaskIdList.add(calTaskId);
			}
			// Runs once, on the last task, with the batch file total; nothing opens if every task
			// failed.
			if (isEnd && !CollectionUtils.isEmpty(successTaskIdList)) {
				SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class), this.cacheUUID, fileCount, "donothing_updatecal",
						successTaskIdList.size());
			}
			this.updateProgress(addSuccessCount, addFailCount);
			++index;
		}
		// Only failed tasks have their mutex released here.
		this.releaseLock(failTaskIdList);
		appCache.put("calType", "4");
		appCache.put("fileCount", fileCount);
		appCache.put("totalTaskCount", calTaskIdList.size());
		appCache.put("successTaskCount", successTaskIdList.size());
		// Derived rather than counted: 5 tasks with 3 successes gives 2.
		appCache.put("failTaskCount", calTaskIdList.size() - successTaskIdList.size());
		
		if (!CollectionUtils.isEmpty(successTaskIdList)) {
			appCache.put("calTaskIdList", successTaskIdList);
		}
		LOGGER.info("SIT_HCSI_SINSURTASK end to check update cal");
		// With no passing task the run ends here, after the totals are already cached.
		if (CollectionUtils.isEmpty(successTaskIdList)) {
			return;
		}
		LOGGER.info("SIT_HCSI_SINSURTASK start to update cal");
		Map<String, Object> extendParams = SocialInsuranceCalHelper.buildExtendParamsWithSpecialFiles(this.taskSpecialFilesMap);
		ICalService calService = (new SocialInsuranceCalService.CalServiceBuilder()).setPageId(this.appCache.get("pageId", String.class))
				.setCalType("4").setCalTaskToFileMap(calTaskToFileMap).setRecordId(this.cacheUUID).setExtendParams(extendParams).build();
		if (calService != null) {
			calService.updatePersonAndCal();
		}
	}

	private void updateProgress(int addSuccessCount, int addFailCount) {
		// Unboxing requires both counters to exist in the cache; a missing one throws.
		int successCount = this.appCache.get("successCount", Integer.class) + addSuccessCount;
		int failCount = this.appCache.get("failCount", Integer.class) + addFailCount;
		this.appCache.put("successCount", successCount);
		this.appCache.put("failCount", failCount);
	}

	/**
	 * Sorts every cal person of the batch's tasks into audited files, unauthorized files or a task
	 * flag, and returns the audited files per task id.
	 */
	private Map<Long, Set<Long>> collectAuditAndUnauthorizedFileIdSetMap(Set<Long> needDeleteTaskSet, Map<Long, Set<Long>> unAuthorizedFileIdSetMap) {
		QFilter filter = new QFilter("sinsurtask.id", "in", calTaskIdList);
		DynamicObjectCollection calPersons = SocialInsuranceCalHelper.CAL_PERSON_HELPER
				.queryOriginalCollection("id,sinsurtask.id,sinsurfilev.boid,calstatus", new QFilter[]{filter});
		// When the tasks have no cal persons, both output collections stay empty.
		if (CollectionUtils.isEmpty(calPersons)) {
			return new HashMap<>(0);
		}
		// The authorized set holds cal persons that match the data rule for the recalc operation
		// and have calstatus "0" or "1".
		QFilter authorizedDataRuleQFilter = AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson", "donothing_calpersonrecal");
		filter.and(authorizedDataRuleQFilter);
		filter.and("calstatus", "in", new String[]{"0", "1"});
		Set<Long> authorizedCalPersonIds = new HashSet<>(64);
		Map<Long, Set<Long>> auditFileIdSetMap = new HashMap<>(calTaskIdList.size());
		// Reads in partitions and keeps only ids, so the set can be checked per row in the second
		// pass.
		IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_calperson", filter, "id", null,
				(innerDataSet, size, extMap) -> {
					innerDataSet.forEach(waitDealRow -> {
						authorizedCalPersonIds.add(waitDealRow.getLong("id"));
					});
				});
		
		// Rebuilt because and() changed the previous filter; this pass must see every cal person
		// regardless of rule or status.
		filter = new QFilter("sinsurtask.id", "in", calTaskIdList);
		IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_calperson", filter,
				"id,sinsurtask.id,sinsurfilev.boid,calstatus", null, (innerDataSet, size, extMap) -> {
					innerDataSet.forEach(waitDealRow -> {
						long pkId = waitDealRow.getLong("id");
						long fileBoId = waitDealRow.getLong("sinsurfilev.boid");
						Set<Long> fileBoIdSet;
						// Status "2" means audited; any other person absent from the authorized
						// set counts as unauthorized, including statuses outside "0" and "1"; the
						// rest flag their task in needDeleteTaskSet.
						if ("2".equals(waitDealRow.getString("calstatus"))) {
							fileBoIdSet = auditFileIdSetMap.computeIfAbsent(waitDealRow.getLong("sinsurtask.id"), (key) -> {
								return new HashSet<>(16);
							});
							fileBoIdSet.add(fileBoId);
						} else if (!authorizedCalPersonIds.contains(pkId)) {
							fileBoIdSet = unAuthorizedFileIdSetMap.computeIfAbsent(waitDealRow.getLong("sinsurtask.id"), (key) -> {
								return new HashSet<>(16);
							});
							fileBoIdSet.add(fileBoId);
						} else {
							needDeleteTaskSet.add(waitDealRow.getLong("sinsurtask.id"));
						}
					});
				});
		return auditFileIdSetMap;
	}

	/**
	 * A null collection is ignored; each lock is released under the same entity and operation key.
	 */
	private void releaseLock(Collection<Long> taskIdSet) {
		if (taskIdSet != null) {
			taskIdSet.forEach(taskId -> {
				MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_updatecal");
			});
		}
	}
}
