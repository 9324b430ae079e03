/*
 * Encrypts or decrypts a byte body with PasswordUtil and the key from SpringContextUtil. The bytes
 * are decoded with the platform default charset.
 */
package cn.solrino.gateway.utils;

import cn.solrino.common.utils.PasswordUtil;
import cn.solrino.common.utils.SpringContextUtil;

public class DataUtil {

    public static String encodeBody(byte[] body) {
        return PasswordUtil.encodePassword(new String(body),SpringContextUtil.getKey());
    }

    public static String decodeBody(byte[] body) {
        return PasswordUtil.decodedPassword(new String(body),SpringContextUtil.getKey());
    }
}
