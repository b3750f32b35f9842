/*
 * Stand-in for the shared library's workbook layouts: a generator builds a workbook's sheets from
 * parameters; generateWith finds the generator registered under a key in the
 * workbook-generators.properties files on the class path (key = generator class).
 */
package kd.sit.sitbp.business.helper.excel.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public interface WorkbookInfoGenerator {

    WorkbookInfo generate(Map<String, Object> param);

    /** The workbook of the generator registered under the key; null when none is. */
    static WorkbookInfo generateWith(String key, Map<String, Object> params) {
        Properties registry = new Properties();
        try {
            Enumeration<URL> files = WorkbookInfoGenerator.class.getClassLoader().getResources("workbook-generators.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    registry.load(in);
                }
            }
            String className = registry.getProperty(key);
            if (className == null) {
                return null;
            }
            return ((WorkbookInfoGenerator) Class.forName(className).getConstructor().newInstance()).generate(params);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("workbook generator " + key + " cannot be used", e);
        }
    }
}
