/*
 * Tracks, in two process-wide concurrent sets, which upload items are running and which have been
 * asked to pause. Items are keyed as taskId:id, and model uploads carry a cm: prefix, so a model
 * item reads cm::taskId:id and is kept apart from a plain one with the same task and id. A pause
 * request is used up by the first isPaused check that finds it.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UploadFileStateUtils {

    // 存储可以暂停的「队列」
    private static final Set<String> RUNNING_COLLECT = ConcurrentHashMap.newKeySet();
    // 存储被暂停的「队列」
    private static final Set<String> PAUSED_COLLECT = ConcurrentHashMap.newKeySet();


    /**
     * Matches by prefix, separator included, over both key forms: plain keys look like "t1:7" and
     * model keys like "cm::t1:7", and taskId "t1" does not match keys of task "t10".
     */
    public static boolean isRunning(String taskId) {
        // Scans every running key, so the cost grows with the number of running items.
        for (String key : RUNNING_COLLECT) {
            if (key.startsWith(taskId + ":") || key.startsWith("cm::" + taskId + ":")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将任务添加到 RUNNING_COLLECT
     */
    public static void addRunning(UploadFileBean bean) {
        RUNNING_COLLECT.add(unionKey(bean));
    }

    public static void addRunning(CloudModelUploadFileBean bean) {
        RUNNING_COLLECT.add(unionKey(bean));
    }

    public static boolean isRunning(UploadFileBean bean) {
        return RUNNING_COLLECT.contains(unionKey(bean));
    }

    public static boolean isRunning(CloudModelUploadFileBean bean) {
        return RUNNING_COLLECT.contains(unionKey(bean));
    }

    public static void removeRunning(UploadFileBean bean) {
        RUNNING_COLLECT.remove(unionKey(bean));
    }

    public static void removeRunning(CloudModelUploadFileBean bean) {
        RUNNING_COLLECT.remove(unionKey(bean));
    }

    /**
     * Builds the plain key form, so a pause set here is seen only by isPaused for an
     * UploadFileBean, not for a model bean.
     */
    public static void addPaused(String taskId, Integer id) {
        PAUSED_COLLECT.add(unionKey(taskId, id));
    }

    /**
     * 为 true, 任务应该被暂停
     */
    public static boolean isPaused(UploadFileBean bean) {
        String key = unionKey(bean);
        boolean isPaused = PAUSED_COLLECT.contains(key);
        if (isPaused) {
            // Removing the key makes the pause one-shot: a second check for the same item returns
            // false until addPaused is called again.
            PAUSED_COLLECT.remove(key);
        }
        return isPaused;
    }

    public static void removePaused(UploadFileBean bean) {
        PAUSED_COLLECT.remove(unionKey(bean));
    }


    // key 规则为 taskId:id
    static String unionKey(UploadFileBean bean) {
        return unionKey(bean.getTaskId(), bean.getId());
    }

    // 模型的 key 需要加前缀 cm:
    static String unionKey(CloudModelUploadFileBean bean) {
        // With type cm: the three-part form gives, for task t1 and id 7, cm::t1:7, the shape
        // isRunning(String) matches.
        return unionKey("cm:" , bean.getTaskId(), bean.getId());
    }

    static String unionKey(String taskId, Integer id) {
        return taskId + ":" + id;
    }

    static String unionKey(String type, String taskId, Integer id) {
        return type + ":" + taskId + ":" + id;
    }
}
