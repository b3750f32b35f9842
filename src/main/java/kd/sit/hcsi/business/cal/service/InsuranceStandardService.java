/*
 * Reads insurance standards by version id and collects, for each standard, the insurance items
 * whose value is a round type, keyed by standard version and item id. It can also fill a caller's
 * map of item ids to names. getInsurStdVIdsOfCalPerson supplies standard version ids for a task,
 * which can then be passed to getInsuranceStandardBy.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;

/**
 * 险种标准
 *
 */
public class InsuranceStandardService {

    /**
     * customMap must hold a taskId whose string form parses as a long. A missing key becomes the
     * text null, and parseLong then throws NumberFormatException.
     */
    public static List<Long> getInsurStdVIdsOfCalPerson(Map<String, Object> customMap) {
        final Long taskId = Long.parseLong(String.valueOf(customMap.get("taskId")));
        return SocialInsuranceCalHelper.getStandardVIdsBy(taskId);
    }

    /**
     * 获取险种标准中舍入方式类的险种明细
     *
     * @param stdVIds                    标准版本id
     * @param insurItemIdAndNameInStdMap 输出险种明细id和名称，可为空
     * @return <标准id, 险种明细id, 舍入方式枚举>
     */
    public static Table<Long, Long, String> getInsuranceStandardBy(Collection<Long> stdVIds, Map<Long, String> insurItemIdAndNameInStdMap) {
        // Rows are standard version ids, columns are insurance item ids, and cells are round
        // types. A pair with a null round type gets no cell.
        final Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable = HashBasedTable.create();
        final Map<Long, StdResultInfoDTO> stdInfoAndStdDim = SInsurFileStdHelper.getStdInfoAndStdDim(stdVIds);

        // Walks the ids in the caller's order; ids that getStdInfoAndStdDim does not return are
        // skipped without error.
        for (Long stdVId : stdVIds) {
            final StdResultInfoDTO stdResultInfoDTO = stdInfoAndStdDim.get(stdVId);
            if (stdResultInfoDTO == null) {
                continue;
            }
            stdResultInfoDTO.getStdInsurTypeResultInfoDTOS()
                .stream()
                .flatMap(
                    stdInsurTypeResultInfoDTO -> {
                        // Only the first dimension result of each insurance type supplies items;
                        // null types and types with no dimension results add nothing.
                        if (stdInsurTypeResultInfoDTO != null && stdInsurTypeResultInfoDTO.getStdDimRsInfos().size() > 0) {
                            return stdInsurTypeResultInfoDTO.getStdDimRsInfos().get(0).getStdInsuranceItemDTOs().stream();
                        } else {
                            return new ArrayList<StdInsuranceItemDTO>().stream();
                        }

                    }
                ).filter(StdInsuranceItemDTO::valueTypeIsRoundType)
                .forEach(stdInsuranceItemDTO -> {
                    if (stdResultInfoDTO.getStdVId() != null && stdInsuranceItemDTO.getInsuranceItemId() != null) {
                        // An item with a null round type still records its name below, so the name
                        // map can list items missing from the table.
                        if (stdInsuranceItemDTO.getRoundType() != null) {
                            stdIdAndInsurItemIdAndRoundTypeInStdTable.put(stdResultInfoDTO.getStdVId(), stdInsuranceItemDTO.getInsuranceItemId(),
                                stdInsuranceItemDTO.getRoundType()
                            );
                        }

                        if (insurItemIdAndNameInStdMap != null) {
                            // putIfAbsent keeps the first name seen. If item 7 is named A in the
                            // first standard and B in a later one, the map keeps A.
                            insurItemIdAndNameInStdMap.putIfAbsent(stdInsuranceItemDTO.getInsuranceItemId(), stdInsuranceItemDTO.getInsuranceItemName());
                        }
                    }
                });
        }
        return stdIdAndInsurItemIdAndRoundTypeInStdTable;
    }
}
