/*
 * Stand-in for the shared library's HRDBUtil: runs the raw SQL the project holds against the
 * in-memory store. Table T_<ENTITY> is entity <entity> and column F<FIELD> is field <field>; the
 * shape understood is "SELECT <columns> FROM <table>", which is all the project's SQL needs.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.EntityStore;

public final class HRDBUtil {

    private static final Pattern SELECT = Pattern.compile("(?i)\\s*SELECT\\s+(.+?)\\s+FROM\\s+T_(\\w+)\\s*");

    private HRDBUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher matcher = SELECT.matcher(sql);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("SQL not understood by the stand-in: " + sql);
        }
        String entity = matcher.group(2).toLowerCase(Locale.ROOT);
        String[] columns = matcher.group(1).split(",");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : EntityStore.list(entity)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String column : columns) {
                String name = column.trim();
                Object value = record.get(name.substring(1).toLowerCase(Locale.ROOT));
                row.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }
}
