package kd.sit.hcsi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;

/** Builds the stored data of a test. */
public final class TestData {

    private TestData() {
    }

    public static void reset() {
        EntityStore.clear();
    }

    /** A new object of the entity with the given field/value pairs, not saved. */
    public static DynamicObject object(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(DynamicObjectType.of(entity));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }

    /** Saves a record with the given field/value pairs and returns it as stored. */
    public static DynamicObject record(String entity, Object... fieldsAndValues) {
        return EntityStore.save(object(entity, fieldsAndValues));
    }

    /** A reference to a record by id. */
    public static DynamicObject ref(String entity, long id) {
        return object(entity, "id", id);
    }

    /** Adds rows to an entry or a multi-select field (rows given as field/value arrays). */
    public static DynamicObjectCollection rows(DynamicObject owner, String entry, Object[]... rows) {
        DynamicObjectCollection collection = owner.getDynamicObjectCollection(entry);
        for (Object[] row : rows) {
            DynamicObject added = collection.addNew();
            for (int i = 0; i < row.length; i += 2) {
                added.set((String) row[i], row[i + 1]);
            }
        }
        return collection;
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The cells of a sheet's row, as Excel shows them. */
    public static List<String> row(Sheet sheet, int index) {
        DataFormatter formatter = new DataFormatter();
        List<String> cells = new ArrayList<>();
        Row row = sheet.getRow(index);
        for (int col = 0; col < row.getLastCellNum(); col++) {
            cells.add(row.getCell(col) == null ? "" : formatter.formatCellValue(row.getCell(col)));
        }
        return cells;
    }

    public static DynamicObject load(String entity, long id) {
        return EntityStore.find(entity, id);
    }
}
