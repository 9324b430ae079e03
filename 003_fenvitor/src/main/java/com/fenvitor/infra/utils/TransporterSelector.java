/*
 * Resolves and caches, for each farm id, the JWT, farm endpoint and transporter endpoint, keeping
 * each entry for twelve hours. On a miss, and only when a global auth token is set, it fetches the
 * farm's token and endpoint, asks that farm's manager for its transporter list, and keeps the last
 * entry. The lock serialises concurrent misses, and the re-check inside it lets waiting threads
 * reuse the entry stored by the first.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TransporterSelector {

    private static final Logger log = LoggerFactory.getLogger(TransporterSelector.class);

    /**
     * Entries expire twelve hours after being written, so each farm id is looked up remotely at
     * most that often while lookups succeed.
     */
    private final Cache<Integer, TransporterInfo> transporterCache =
            CacheBuilder.newBuilder()
                        .expireAfterWrite(12, TimeUnit.HOURS)
                        .build();

    private final ReentrantLock transporterLock = new ReentrantLock();

    public TransporterInfo transporterInfo(final Integer farmId) {

        final String authToken = StaticObjects.authToken;

        TransporterInfo info = transporterCache.getIfPresent(farmId);
        // Without an auth token nothing is fetched, and a cache miss returns null.
        if (info == null && authToken != null) {
            try {
                transporterLock.lock();
                info = transporterCache.getIfPresent(farmId);
                if (info == null) {
                    FarmToken farmToken = StaticObjects.xMaxApi.tokenAndFarmInfo(farmId);
                    String JWTToken = farmToken.getToken();

                    String farmEndpoint = farmToken.getEndpoint();
                    ManagerApi managerApi = new ManagerApi(farmEndpoint);

                    List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
                    if (CollectionUtils.isEmpty(transporterInformationList)) {
                        log.error("can not get Transporter info");
                        // Nothing is cached on this path, so the next call for the same farm
                        // retries the remote lookup.
                        return null;
                    }

                    int size = transporterInformationList.size();
                    TransporterInformation transporterInformation = transporterInformationList.get(size - 1);

                    // The internalTransmit flag picks the intranet domain over the external one;
                    // the JWT and farm endpoint are stored either way.
                    String endpoint = GlobalConfig.internalTransmit ? transporterInformation.getIntranetDomain() : transporterInformation.getExternalDomain();

                    info = new TransporterInfo();
                    info.setJWTToken(JWTToken);
                    info.setEndpoint(endpoint);
                    info.setFarmEndpoint(farmEndpoint);
                    transporterCache.put(farmId, info);
                }
            } finally {
                transporterLock.unlock();
            }
        }

        return info;
    }

    @Data
    public static class TransporterInfo {
        private String JWTToken;
        private String endpoint;
        private String farmEndpoint;
    }
}
