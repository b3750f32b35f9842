/*
 * Stand-in for the platform's CustomParam: the keys of the system parameters asked for.
 */
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class CustomParam {

    private final Set<String> searchKeySet = new LinkedHashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
