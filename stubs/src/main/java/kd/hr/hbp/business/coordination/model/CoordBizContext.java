/*
 * Stand-in for the shared library's CoordBizContext: the save handlers the coordination service
 * registered for each stage of a save.
 */
package kd.hr.hbp.business.coordination.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;

public class CoordBizContext {

    public enum CoordBizStage {
        BEFORE_OPERATE, AFTER_OPERATE
    }

    private final Map<CoordBizStage, List<CoordBizSaveHandler>> handlers = new EnumMap<>(CoordBizStage.class);

    public void addHandler(CoordBizStage stage, CoordBizSaveHandler handler) {
        handlers.computeIfAbsent(stage, k -> new ArrayList<>()).add(handler);
    }

    public List<CoordBizSaveHandler> handlersOf(CoordBizStage stage) {
        return handlers.getOrDefault(stage, new ArrayList<>());
    }
}
