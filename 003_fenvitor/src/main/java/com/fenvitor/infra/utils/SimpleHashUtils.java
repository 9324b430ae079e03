package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

public class SimpleHashUtils {

    //简易哈希计算的hash
    private static final String SIMPLE_HASH_FORMAT = "path(%s)||size(%d)||lastModifyTime(%d)";

    private SimpleHashUtils() {
    }

    /**
     * The hash covers path, size and modify time only, not file content, so a moved or touched
     * file gets a new hash. Example input: "path(C:\a.txt)||size(10)||lastModifyTime(1000)". If
     * MD5Utils returns null, the state becomes 302 and no hash is set.
     */
    public static void calc(UploadFileBean uploadFileBean) {
        String content = String.format(SIMPLE_HASH_FORMAT, uploadFileBean.getPath(), uploadFileBean.getSize(),
                uploadFileBean.getModifyTime());
        String hash = MD5Utils.calc(content);
        if (hash == null) {
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
        } else {
            uploadFileBean.setHash(hash);
        }
    }

    public static void calc(CloudModelUploadFileBean uploadFileBean) {
        String content = String.format(SIMPLE_HASH_FORMAT, uploadFileBean.getPath(), uploadFileBean.getSize(),
                uploadFileBean.getModifyTime());
        String hash = MD5Utils.calc(content);
        if (hash == null) {
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
        } else {
            uploadFileBean.setHash(hash);
        }
    }

}
