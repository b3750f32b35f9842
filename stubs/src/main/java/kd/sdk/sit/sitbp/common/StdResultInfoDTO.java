/*
 * Stand-in for the shared SDK's StdResultInfoDTO: an insurance standard version's results, per
 * insurance type, per dimension result, as insurance items.
 */
package kd.sdk.sit.sitbp.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StdResultInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long stdVId;

    private final List<StdInsurTypeResultInfoDTO> stdInsurTypeResultInfoDTOS = new ArrayList<>();

    public StdResultInfoDTO(Long stdVId) {
        this.stdVId = stdVId;
    }

    public Long getStdVId() {
        return stdVId;
    }

    public List<StdInsurTypeResultInfoDTO> getStdInsurTypeResultInfoDTOS() {
        return stdInsurTypeResultInfoDTOS;
    }

    public static class StdInsurTypeResultInfoDTO implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long insurTypeId;

        private final List<StdDimRsInfo> stdDimRsInfos = new ArrayList<>();

        public StdInsurTypeResultInfoDTO(Long insurTypeId) {
            this.insurTypeId = insurTypeId;
        }

        public Long getInsurTypeId() {
            return insurTypeId;
        }

        public List<StdDimRsInfo> getStdDimRsInfos() {
            return stdDimRsInfos;
        }
    }

    public static class StdDimRsInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<StdInsuranceItemDTO> stdInsuranceItemDTOs = new ArrayList<>();

        public List<StdInsuranceItemDTO> getStdInsuranceItemDTOs() {
            return stdInsuranceItemDTOs;
        }
    }
}
