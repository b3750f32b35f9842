/*
 * Stand-in for the platform's privacy centre: a masked value shows its first three and last four
 * characters, the others as "*".
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject row, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        if (text.length() <= 7) {
            return "*".repeat(text.length());
        }
        return text.substring(0, 3) + "*".repeat(text.length() - 7) + text.substring(text.length() - 4);
    }
}
