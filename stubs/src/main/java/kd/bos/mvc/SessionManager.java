/*
 * Stand-in for the platform's session manager: the views (pages) open in the current session,
 * by page id. A view the host opens (kd.bos.mvc.form.FormView) registers itself here.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private boolean requestThread;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
