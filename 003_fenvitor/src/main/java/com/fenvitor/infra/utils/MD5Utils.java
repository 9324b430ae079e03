/*
 * Computes MD5 digests as lowercase hex, either over a string's UTF-8 bytes or streamed over a
 * file so a large file is never loaded whole. The text variant logs any failure and returns null,
 * while the file variant lets IO errors reach the caller.
 */
package com.fenvitor.infra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MD5 摘要，结果为 32 位小写十六进制
 */
public class MD5Utils {
    private static final Logger log = LoggerFactory.getLogger(MD5Utils.class);

    private static final int BUFFER_SIZE = 1024 * 1024;

    private MD5Utils() {
    }

    /**
     * MD5 of the UTF-8 bytes of the text; null for null text or on failure.
     */
    public static String calc(String content) {
        if (content == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // HexFormat.of() writes two lowercase characters per byte, so the 16-byte digest
            // becomes 32 characters.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("calc md5 of text error", e);
            return null;
        }
    }

    /**
     * MD5 of the whole file content, read in 1 MB chunks.
     */
    public static String calc(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence is unexpected and is raised as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream inputStream = Files.newInputStream(file)) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Only the bytes actually read are hashed, because the last chunk may fill the
                // buffer only partly: a 2.5 MB file gives chunks of 1 MB, 1 MB and 0.5 MB.
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
