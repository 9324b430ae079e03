/*
 * Declares one queue-reading method and three pushNotification overloads chosen by argument type.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;

public interface IMessageManager {

    void readMessageQueue();

    void pushNotification(DownloadFileBean file, String tempPath);

    /**
     * Overload taking only a text message, with no file bean.
     */
    void pushNotification(String message);

    void pushNotification(final CloudModelDownloadFileBean file);
}
