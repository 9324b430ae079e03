/*
 * Mutable static holders shared across the program; StartupConfig.run fills the bean references
 * and compressionSpeed at startup, so each stays null until then.
 */
package com.fenvitor.infra.constant;

import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.utils.TransporterSelector;

import org.springframework.web.client.RestTemplate;

public class StaticObjects {
    /**
     * 登录成功鉴权token
     */
    public static String authToken;
    public static TransporterSelector transporterSelector;
    public static IdentityInformationHolder identityInformationHolder;
    public static XMaxApi xMaxApi;
    public static RestTemplate modelRestTemplate;
    /**
     * 压缩限速
     */
    public static Integer compressionSpeed;
    /**
     * 添加前缀
     */
    public static Integer addPrefix;
    public static Integer uploadWhitelist;

    public static int DOWNLOAD_TASK_NUM = 1;
    /**
     * 1024 × 1024 = 1,048,576; both download values are non-final defaults that other code may
     * change.
     */
    public static long DOWNLOAD_TASK_PART_SIZE = 1024 * 1024;
}
