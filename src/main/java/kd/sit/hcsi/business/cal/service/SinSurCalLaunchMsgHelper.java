/*
 * Collects the user-facing messages of one calculation launch in the app cache entry
 * "socialCalParam_" plus the launch id, under the key MESSAGES.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 发起计算提示信息：按本次计算的缓存标识收集给用户的提示信息，供计算结果页面展示
 */
public class SinSurCalLaunchMsgHelper {

    /**
     * 提示信息在计算参数缓存中的键
     */
    public static final String MESSAGES = "messages";

    /**
     * A static lock shared by every instance and every cache id, so appends for different launches
     * also wait on each other.
     */
    private static final Object LOCK = new Object();

    /**
     * 追加一条提示信息，多个线程共用同一缓存标识时也不会丢失
     *
     * @param cacheUUID 本次计算的缓存标识
     * @param message   提示信息
     */
    @SuppressWarnings("unchecked")
    public void addMessage(String cacheUUID, String message) {
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        synchronized (LOCK) {
            List<String> messages = appCache.get(MESSAGES, List.class);
            // The cached list is copied, appended to and put back, so a list held by the cache is
            // never changed in place. On first use the list starts empty.
            List<String> newMessages = messages == null ? new ArrayList<>(10) : new ArrayList<>(messages);
            newMessages.add(message);
            appCache.put(MESSAGES, newMessages);
        }
    }
}
