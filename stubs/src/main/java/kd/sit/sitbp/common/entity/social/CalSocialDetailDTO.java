/*
 * Stand-in for the shared library's CalSocialDetailDTO: the file version to calculate for one file.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long siFileVId;

    public CalSocialDetailDTO(Long siFileVId) {
        this.siFileVId = siFileVId;
    }

    public Long getSiFileVId() {
        return siFileVId;
    }
}
