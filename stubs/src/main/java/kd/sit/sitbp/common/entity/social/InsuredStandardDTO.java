/*
 * Stand-in for the shared library's InsuredStandardDTO: one insurance standard version with its
 * insurance types.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class InsuredStandardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long vid;

    private Long id;

    private String name;

    private Map<Long, InsuredStandardTableDTO> insuredStandardTableMap;

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Long, InsuredStandardTableDTO> getInsuredStandardTableMap() {
        return insuredStandardTableMap;
    }

    public void setInsuredStandardTableMap(Map<Long, InsuredStandardTableDTO> insuredStandardTableMap) {
        this.insuredStandardTableMap = insuredStandardTableMap;
    }
}
