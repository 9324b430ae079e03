package com.fenvitor.infra.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {

    private static final Logger log = LoggerFactory.getLogger(ProcessUtils.class);

    private ProcessUtils() {
    }

    /**
     * 默认使用 GBK 进行命令行的输出字符集
     * @param commandLine 可执行命令+参数的数组（注意，参数不能有空格，例如参数包含 -foo bar，需要拆分成两个元素"-foo"和"bar"）
     * @return 进程执行的退出值
     */
    public static int exec(final String[] commandLine) {
        return exec(commandLine, Charset.forName("GBK"));
    }

    /**
     * 使用 charset 进行命令行的输出字符集
     * @param commandLine 可执行命令+参数的数组（注意，参数不能有空格，例如参数包含 -foo bar，需要拆分成两个元素"-foo"和"bar"）
     * @param charset 输入、输出流字符集设置
     * @return 进程执行的退出值
     */
    public static int exec(final String[] commandLine, final Charset charset) {
        return exec(commandLine, charset, null);
    }


    /**
     * The environment map is added on top of the inherited environment. Returns the exit code, or
     * -1 when the process cannot start or the wait is interrupted. A command that itself exits
     * with -1 therefore looks the same.
     */
    public static int exec(final String[] commandLine, final Charset charset, Map<String, String> environment) {
        log.info("start execute commandLine {}", Arrays.toString(commandLine));
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        // Merging stderr into stdout lets one reader drain all output. A pipe left unread could
        // fill up and block the child process.
        pb.redirectErrorStream(true);

        if (MapUtils.isNotEmpty(environment)) {
            //向环境中追加environment
            pb.environment().putAll(environment);
            log.info("environment {}", environment);
        }

        Process p = null;
        BufferedReader br = null;

        try {
            p = pb.start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
            String line;
            // 返回信息会随着使用情况不断更新，所以进行完全捕获
            while ((line = br.readLine()) != null) {
                log.info(line);
            }
            // This is reached only after the output has hit end of stream.
            int exitValue = p.waitFor();
            log.info("the exit value {}", exitValue);
            return exitValue;
        } catch (InterruptedException ex) {
            log.error("occur Interrupted Exception");
            return -1;
        } catch (Exception ex) {
            log.error("execute commandLine error", ex);
            return -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }

        }
    }
}
