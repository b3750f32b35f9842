/*
 * Stand-in for the shared library's insurance-standard service. An insurance standard version
 * (sitbs_sinsurstd) lists per insurance type (entry stdentryentity: insurtype, mulstddimrs) its
 * dimension results (sitbs_sinsurstddimrs), each holding insurance items (entry itementryentity:
 * insuritem -> sitbs_insuranceitem with its insurancetypeattr, itemvalue or roundtype, scale).
 * Matching a person's dimensions is the standard module's; here an insurance type's first
 * dimension result applies to everybody.
 */
package kd.sit.sitbp.business.hrperson;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public final class SInsurFileStdHelper {

    private SInsurFileStdHelper() {
    }

    /** Per file version: insurance item id -> the item of its standard that applies to it. */
    public static Map<Long, Map<Long, StdInsuranceItemDTO>> querySinsurFileRefStandardItem(
            Collection<HrpiPersonInfoDTO> persons, Map<Long, Long> fileBoIdAndStdVIdMap, Date date) {
        Map<Long, Map<Long, StdInsuranceItemDTO>> result = new LinkedHashMap<>();
        for (HrpiPersonInfoDTO person : persons) {
            Long stdVId = fileBoIdAndStdVIdMap.get(person.getSinsurFileBoId());
            StdResultInfoDTO standard = stdVId == null ? null : stdResultInfo(stdVId);
            if (standard == null) {
                continue;
            }
            Map<Long, StdInsuranceItemDTO> items = new LinkedHashMap<>();
            for (StdResultInfoDTO.StdInsurTypeResultInfoDTO insurType : standard.getStdInsurTypeResultInfoDTOS()) {
                if (!insurType.getStdDimRsInfos().isEmpty()) {
                    for (StdInsuranceItemDTO item : insurType.getStdDimRsInfos().get(0).getStdInsuranceItemDTOs()) {
                        items.put(item.getInsuranceItemId(), item);
                    }
                }
            }
            result.put(person.getSinsurFileVId(), items);
        }
        return result;
    }

    /** The dimension results (sitbs_sinsurstddimrs) the standard versions refer to, by id. */
    public static Map<Long, DynamicObject> getStdDimRsInfoFrom(Collection<DynamicObject> stdVersions) {
        Map<Long, DynamicObject> dimResults = new LinkedHashMap<>();
        for (DynamicObject standard : stdVersions) {
            for (DynamicObject typeRow : standard.getDynamicObjectCollection("stdentryentity")) {
                for (DynamicObject dimRow : typeRow.getDynamicObjectCollection("mulstddimrs")) {
                    DynamicObject dimResult = EntityStore.find("sitbs_sinsurstddimrs", dimRow.getLong("fbasedataid.id"));
                    if (dimResult != null) {
                        dimResults.put(dimResult.getLong("id"), dimResult);
                    }
                }
            }
        }
        return dimResults;
    }

    /** The results of the standard versions, by version id. */
    public static Map<Long, StdResultInfoDTO> getStdInfoAndStdDim(Collection<Long> stdVIds) {
        Map<Long, StdResultInfoDTO> infos = new LinkedHashMap<>();
        for (Long stdVId : stdVIds) {
            StdResultInfoDTO info = stdResultInfo(stdVId);
            if (info != null) {
                infos.put(stdVId, info);
            }
        }
        return infos;
    }

    private static StdResultInfoDTO stdResultInfo(Long stdVId) {
        DynamicObject standard = EntityStore.find("sitbs_sinsurstd", stdVId);
        if (standard == null) {
            return null;
        }
        StdResultInfoDTO info = new StdResultInfoDTO(stdVId);
        for (DynamicObject typeRow : standard.getDynamicObjectCollection("stdentryentity")) {
            Long insurTypeId = typeRow.getLong("insurtype.id");
            StdResultInfoDTO.StdInsurTypeResultInfoDTO typeInfo = new StdResultInfoDTO.StdInsurTypeResultInfoDTO(insurTypeId);
            for (DynamicObject dimRow : typeRow.getDynamicObjectCollection("mulstddimrs")) {
                DynamicObject dimResult = EntityStore.find("sitbs_sinsurstddimrs", dimRow.getLong("fbasedataid.id"));
                if (dimResult == null) {
                    continue;
                }
                StdResultInfoDTO.StdDimRsInfo dimInfo = new StdResultInfoDTO.StdDimRsInfo();
                DynamicObjectCollection itemRows = dimResult.getDynamicObjectCollection("itementryentity");
                for (DynamicObject itemRow : itemRows) {
                    DynamicObject item = itemRow.getDynamicObject("insuritem");
                    java.math.BigDecimal value = itemRow.getBigDecimal("itemvalue");
                    int scale = item.containsProperty("scale") ? item.getInt("scale") : value == null ? 0 : value.scale();
                    dimInfo.getStdInsuranceItemDTOs().add(new StdInsuranceItemDTO(insurTypeId, item.getLong("insurancetypeattr.id"),
                            item.getLong("id"), item.getString("name"), value, itemRow.getString("roundtype"), scale));
                }
                typeInfo.getStdDimRsInfos().add(dimInfo);
            }
            info.getStdInsurTypeResultInfoDTOS().add(typeInfo);
        }
        return info;
    }
}
