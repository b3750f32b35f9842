/*
 * Puts the sequence column "fseq" first among the export columns and keeps every other column in
 * the key iteration order of the given map.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;

public class ExportDetailExtServiceHelper {
    private static Log logger = LogFactory.getLog(ExportDetailExtServiceHelper.class);

    public static List<ColumnEntity> sortColumns(Map<String, ColumnEntity> columnEntityGroupByListFieldKey
            , Map<String, Boolean> userListColumnsVisibleMap) {
        List<String> sortColumnFieldKeyList = new ArrayList<>(columnEntityGroupByListFieldKey.keySet());
        // Removing and then re-inserting at index 0 only when the key exists moves "fseq" to the
        // front; for example, keys [a, fseq, b] become [fseq, a, b].
        sortColumnFieldKeyList.remove("fseq");
        if (columnEntityGroupByListFieldKey.containsKey("fseq")) {
            sortColumnFieldKeyList.add(0, "fseq");
        }
        // Keys whose map value is null are dropped, so the result can be shorter than the key set.
        return sortColumnFieldKeyList.stream()
                .map(columnEntityGroupByListFieldKey::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
