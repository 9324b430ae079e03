/*
 * Starts the Spring Boot application with scheduling enabled, after copying the userId and
 * authToken environment variables into static fields that other code reads.
 */
package com.fenvitor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@EnableScheduling
@SpringBootApplication
public class XmaxTransporterApplication {


    public static void main(String[] args) {
        // The statics are set before SpringApplication.run so beans built during startup already
        // see them; an unset variable leaves null.
        GlobalConfig.currentUserId = System.getenv("userId");
        StaticObjects.authToken = System.getenv("authToken");
        System.out.println(GlobalConfig.currentUserId);
        SpringApplication.run(XmaxTransporterApplication.class, args);
        log.info("currentUserId:{} ", GlobalConfig.currentUserId);

    }


}
