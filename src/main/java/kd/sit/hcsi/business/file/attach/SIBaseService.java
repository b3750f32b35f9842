/*
 * Creates insurance-base records in "hcsi_sibase" in bulk from parameter maps and reports which
 * inputs failed. Each batch of up to 100 maps is checked against existing insurance files and
 * welfare types and given a default end date. It is then turned into DynamicObjects with generated
 * ids and saved through the "save" operation in a transaction, under a distributed lock when one
 * is requested. Each failing map gets an "errorMessage" entry and is collected in failParams, and
 * that list decides the final response; the caller's maps are changed in place along the way.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description: 参保档案API
 */

public class SIBaseService {
	private static final Log LOGGER = LogFactory.getLog(SIBaseService.class);
	private static final int PARTITION = 100;
	/**
	 * Collects every rejected input map across all partitions; nothing in this class clears it, so
	 * it spans every addSIBase call on the same instance.
	 */
	private List<Map<String,Object>> failParams = new ArrayList<>(10);

	/**
	 * Returns plain success with null data only when failParams is empty; otherwise it returns
	 * FAIL_501 with the failed maps, each carrying its errorMessage.
	 */
	public HrApiResponse<List<Map<String,Object>>> addSIBase(List<Map<String,Object>> sIBaseParams, boolean batchSuccess, Map<String,Object> extMap) {
		// 参保档案参数校验
		if (sIBaseParams == null) {
			return new HrApiResponse<>(false, null, ResManager.loadKDString("参数不能为空。", "SIBaseService_0", "sit-hcsi-business"), sIBaseParams);
		}

		// 外部参数
		Map<String,Object> currExtMap = extMap;
		if (currExtMap == null) {
			currExtMap = Collections.emptyMap();
		}
		// An absent or empty LockKey means the save runs without a distributed lock.
		String lockKey = (String)currExtMap.getOrDefault("LockKey", "");

		// 开始时间
		long startTime = System.currentTimeMillis();

		// With batchSuccess true, isHasRight is false, so the save sets PERM_IGNORE_CHECKAPP and
		// PERM_SAVEOP_NEEDCHECKPERM; with batchSuccess false, the save sets ishasright and
		// skipCheckDataPermission instead.
		boolean isHasRight = !batchSuccess;
		// 分区按每一百条进行操作新增
		List<List<Map<String,Object>>> sIBasePartitions = Lists.partition(sIBaseParams, PARTITION);
		for (List<Map<String,Object>> sIBasePartition : sIBasePartitions) {
			// Filled by setSinSurFile with only the maps whose file and welfare type were both
			// found.
			List<Map<String,Object>> successIBaseParams = new ArrayList<>(sIBasePartitions.size());
			// 设置档案
			setSinSurFile(sIBasePartition, successIBaseParams);
			// 渲染默认值
			setDefaultValue(successIBaseParams);
			// 转化为参保档案
			List<DynamicObject> sIBaseDynamicObjects = covertToDynamicObject(successIBaseParams);

			// 加锁调用
			if (!lockKey.isEmpty()) {
				// Calls that share the same LockKey wait for each other while saving.
				String siBaseInvokeKey = "SIBaseService_invokeOp_" + lockKey;
				try (DLock lock = DLock.create(siBaseInvokeKey)) {
					// Waits up to 10000 ms; if the lock is not obtained, invokeOp is not called
					// and the partition's maps are reported as failed.
					if (lock.tryLock(10000)) {
						invokeOp(batchSuccess, successIBaseParams, sIBaseDynamicObjects, isHasRight);
						lock.unlock();
					} else {
						setUnsavedErrors(successIBaseParams, ResManager.loadKDString("系统繁忙，请稍后重试。", "SIBaseService_4", "sit-hcsi-business"));
					}
				}
			} else {
				// 无锁键时直接调用
				invokeOp(batchSuccess, successIBaseParams, sIBaseDynamicObjects, isHasRight);
			}
		}

		if (failParams.isEmpty()) {
			return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), "success", null);
		}
		LOGGER.info("SIBaseService.addSIBase, cost time = {}", System.currentTimeMillis() - startTime);
		return new HrApiResponse<>(false, EnumResponseCode.FAIL_501.getCode(), ResManager.loadKDString("部分成功。", "SIBaseService_1", "sit-hcsi-business"), failParams);
	}

	/**
	 * 设置档案
	 * @param sIBasePartition
	 * @param successIBaseParams
	 */
	private void setSinSurFile(List<Map<String,Object>> sIBasePartition, List<Map<String,Object>> successIBaseParams) {
		Set<Long> sinSurFileIds = new HashSet<>(sIBasePartition.size());
		Set<Long> welfareTypeIds = new HashSet<>(sIBasePartition.size());
		for (Map<String,Object> sIBase : sIBasePartition) {
			// Ids are collected into sets, so duplicates across maps cause a single lookup.
			sinSurFileIds.add(BaseDataConverter.convert(sIBase.get("sinsurfile"), Long.class));
			welfareTypeIds.add(BaseDataConverter.convert(sIBase.get("welfaretype"), Long.class));
		}

		// 获取档案
		HRBaseServiceHelper sinSurFileBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
		// Only files with status A or C are loaded; any other file counts as missing in the second
		// pass.
		DynamicObject[] sinSurFileArrays = sinSurFileBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
				new QFilter[]{new QFilter("id", "in", sinSurFileIds),
						new QFilter("status", "in", Arrays.asList("A", "C"))});
		Map<Long,DynamicObject> sinSurFileByIdMap = Arrays.stream(sinSurFileArrays).collect(Collectors.toMap(sinSurFile -> sinSurFile.getLong("id"), sinSurFile -> sinSurFile));

		// 获取险种
		HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
		// Welfare types are loaded only with status C.
		DynamicObject[] welfareTypeArrays = welfareTypeServiceHelper.query(BaseDataHisHelper.getSelectProperties("sitbs_welfaretype"),
				new QFilter[]{new QFilter("id", "in", welfareTypeIds),
						new QFilter("status", "=", "C")});
		Map<Long,DynamicObject> welfareTypeByIdMap = Arrays.stream(welfareTypeArrays).collect(Collectors.toMap(welfareType -> welfareType.getLong("id"), welfareType -> welfareType));

		// A map is kept only when both lookups succeed; a missing file is reported first and skips
		// the welfare check, so each map gets one error here.
		for (Map<String,Object> sIBase : sIBasePartition) {
			Long sinSurFileId = BaseDataConverter.convert(sIBase.get("sinsurfile"), Long.class);
			DynamicObject sinSurFileDynamicObject = sinSurFileByIdMap.get(sinSurFileId);
			if (sinSurFileDynamicObject != null) {
				sIBase.put("sinSurFileDynamicObject", sinSurFileDynamicObject);
			} else {
				setErrorsIBaseResult(sIBase, ResManager.loadKDString("档案不存在或不是暂存已审核状态。", "SIBaseService_2", "sit-hcsi-business"));
				continue;
			}

			Long welfareTypeId = BaseDataConverter.convert(sIBase.get("welfaretype"), Long.class);
			DynamicObject welfareTypeDynamicObject = welfareTypeByIdMap.get(welfareTypeId);
			if (welfareTypeDynamicObject != null) {
				sIBase.put("welfareTypeDynamicObject", welfareTypeDynamicObject);
				successIBaseParams.add(sIBase);
			} else {
				setErrorsIBaseResult(sIBase, ResManager.loadKDString("险种不存在或不是已审核状态。", "SIBaseService_3", "sit-hcsi-business"));
			}
		}
	}

	/**
	 * 操作
	 * @param batchSuccess
	 * @param successIBaseParams
	 * @param sIBaseDynamicObjects
	 * @param isHasRight
	 */
	private void invokeOp(boolean batchSuccess, List<Map<String,Object>> successIBaseParams, List<DynamicObject> sIBaseDynamicObjects, boolean isHasRight) {
		// 开启事务
		TXHandle txHandle = TX.required();
		// 执行保存操作
		try {
			// Calls the public overload with no caller option.
			OperationResult operationResult = invokeOp(sIBaseDynamicObjects, isHasRight);
			// 处理所有校验结果
			dealOperationResult(operationResult, successIBaseParams);
			// With batchSuccess, any failure in the result rolls back the whole partition, and
			// the maps not named in the result are marked as not saved.
			if (batchSuccess && operationResult != null && !operationResult.isSuccess()) {
				// 回滚
				txHandle.markRollback();
				setUnsavedErrors(successIBaseParams, ResManager.loadKDString("同批数据保存失败，本条未保存。", "SIBaseService_5", "sit-hcsi-business"));
			}
		} catch (Exception exception) {
			LOGGER.error("SIBaseService.executeOp error, msg: ", exception);
			// 回滚
			txHandle.markRollback();
			// 批量设置错误信息
			for (Map<String,Object> sIBase : successIBaseParams) {
				setErrorsIBaseResult(sIBase, exception.getMessage());
			}
		} finally {
			// Closing ends the transaction scope, whether or not it was marked for rollback.
			txHandle.close();
		}
	}

	/**
	 * 操作
	 * @param sIBaseDynamicObjects
	 * @param isHasRight
	 * @return
	 */
	public OperationResult invokeOp(List<DynamicObject> sIBaseDynamicObjects, boolean isHasRight) {
		return invokeOp(sIBaseDynamicObjects, isHasRight, null);
	}

	/**
	 * 操作
	 * @param sIBaseDynamicObjects
	 * @param isHasRight 跳过权限校验
	 * @return
	 */
	public OperationResult invokeOp(List<DynamicObject> sIBaseDynamicObjects, boolean isHasRight, OperateOption oldOption) {
		OperationServiceImpl opImpl = new OperationServiceImpl();
		// Copies a given option before setting variables on it, so the caller's option is left
		// unchanged.
		OperateOption operateOption = (oldOption != null) ? oldOption.copy() : OperateOption.create();
		// 跳过校验
		if (isHasRight) {
			operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
			operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
		} else {
			operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", Boolean.TRUE.toString());
			operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
		}
		// Runs the "save" operation locally on all converted objects at once.
		return opImpl.localInvokeOperation("save", sIBaseDynamicObjects.toArray(new DynamicObject[0]), operateOption);
	}

	/**
	 * 处理所有校验结果
	 * @param operationResult
	 * @param successIBaseParams
	 */
	private void dealOperationResult(OperationResult operationResult, List<Map<String,Object>> successIBaseParams) {
		// 设置错误信息
		if (operationResult != null && !operationResult.isSuccess()) {
			// Maps are keyed by the "id" that covertToDynamicObject wrote into them, matching the
			// primary key that each IOperateInfo reports.
			Map<Object,Map<String,Object>> paramsMap = successIBaseParams.stream().collect(Collectors.toMap(sIBase -> sIBase.get("id"), sIBase -> sIBase));
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
				Map<String,Object> sIBase = paramsMap.get(iOperateInfo.getPkValue());
				setErrorsIBaseResult(sIBase, iOperateInfo.getMessage());
			}
		}
	}

	/**
	 * 设置错误信息
	 * @param sIBase
	 * @param errorMsg
	 */
	private void setErrorsIBaseResult(Map<String,Object> sIBase, String errorMsg) {
		// Records the message in the map itself and queues the map for the failure response.
		sIBase.put("errorMessage", errorMsg);
		failParams.add(sIBase);
	}

	/**
	 * Marks the maps that carry no error yet, so a map is reported once.
	 */
	private void setUnsavedErrors(List<Map<String,Object>> successIBaseParams, String errorMsg) {
		for (Map<String,Object> sIBase : successIBaseParams) {
			if (!sIBase.containsKey("errorMessage")) {
				setErrorsIBaseResult(sIBase, errorMsg);
			}
		}
	}

	/**
	 * 转化为参保档案
	 * @param successIBaseParams
	 * @return
	 */
	private List<DynamicObject> covertToDynamicObject(List<Map<String,Object>> successIBaseParams) {
		List<DynamicObject> sIBaseDynamicObjects = new ArrayList<>(successIBaseParams.size());
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");

		// One id is generated per map in a single call; map at index i receives sIBaseIds[i], for
		// example three maps take ids[0], ids[1] and ids[2].
		long[] sIBaseIds = DB.genLongIds("hcsi_sibase", successIBaseParams.size());
		for (int index = 0; index < successIBaseParams.size(); index++) {
			Map<String,Object> sIBase = successIBaseParams.get(index);

			DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
			dynamicObject.set("sinsurfile", sIBase.get("sinSurFileDynamicObject"));
			dynamicObject.set("welfaretype", sIBase.get("welfareTypeDynamicObject"));
			dynamicObject.set("id", sIBaseIds[index]);
			// The id is copied into the map so that save errors can be traced back to their input
			// map.
			sIBase.put("id", sIBaseIds[index]);

			// 数据转化
			if (!mapCovertToDynamicObject(sIBase, dynamicObject)) {
				sIBaseDynamicObjects.add(dynamicObject);
			}
		}
		return sIBaseDynamicObjects;
	}

	/**
	 * 数据转化，有错误true，没有false
	 * @param sIBase
	 * @param dynamicObject
	 * @return
	 */
	private boolean mapCovertToDynamicObject(Map<String,Object> sIBase, DynamicObject dynamicObject) {
		try {
			// 数据转化
			SIBaseHelper.mapCovertToDynamicObject(sIBase, dynamicObject, Arrays.asList("sinsurfile", "welfaretype"));
		} catch (Exception exception) {
			LOGGER.error("covertToDynamicObject error: ", exception);
			// 设置错误
			setErrorsIBaseResult(sIBase, exception.getMessage());
			// Returning true means the map was already recorded as failed.
			return true;
		}
		return false;
	}

	/**
	 * 渲染默认值
	 * @param successIBaseParams
	 */
	private void setDefaultValue(List<Map<String,Object>> successIBaseParams) {
		for (Map<String,Object> successIBase : successIBaseParams) {
			Object endDate = successIBase.get("enddate");
			if (endDate == null) {
				// A missing end date defaults to the system maximum date, which makes the record
				// open-ended.
				successIBase.put("enddate", HRDateTimeUtils.getSysMaxDate());
			}
		}
	}
}
