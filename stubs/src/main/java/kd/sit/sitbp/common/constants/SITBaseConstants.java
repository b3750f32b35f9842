/*
 * Stand-in for the shared library's SITBaseConstants: the SIT database route.
 */
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public interface SITBaseConstants {

    DBRoute DB_ROUTE_SIT = new DBRoute("sit");
}
