/*
 * Stand-in for the shared library's SITBaseConstants: the SIT database route, the valid data
 * statuses.
 */
package kd.sit.sitbp.common.constants;

import java.util.Arrays;
import java.util.List;

import kd.bos.db.DBRoute;

public interface SITBaseConstants {

    DBRoute DB_ROUTE_SIT = new DBRoute("sit");

    /** The data statuses of versioned records that are in use: to come, in force, ended. */
    static List<String> getValidStatus() {
        return Arrays.asList("0", "1", "2");
    }
}
