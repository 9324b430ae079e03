/*
 * Cache shared across threads, mapping farm id to farm data, with the auth token and JWT in
 * volatile fields so other threads see the latest values. query walks a farm's transporters in
 * list order and picks the first client whose size rules fit the file.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.transport.DefaultClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Setter;

/**
 * Per-farm cache of transporters and their logged-in clients, filled by ClientHolder.
 */
public class IdentityInformation {

    @Setter
    private volatile String authToken;

    /**
     * JWT of the farm added last.
     */
    @Setter
    private volatile String JWTToken;

    private final Map<Integer, FarmInformation> farms = new ConcurrentHashMap<>();

    public boolean contains(Integer farmID) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with false instead of an
        // exception.
        return farmID != null && farms.containsKey(farmID);
    }

    /**
     * Adds the farm, replacing an earlier entry with the same id.
     */
    public void add(FarmInformation farmInformation) {
        // The id must be non-null, because ConcurrentHashMap throws on a null key.
        farms.put(farmInformation.getId(), farmInformation);
    }

    /**
     * Returns the client of the first transporter (in list order) that has a rule matching the
     * file size; rules are sorted by ascending fileMinSize, so a transporter's scan stops at the
     * first rule starting above the size. A null fileSize takes the first transporter with a
     * client. Null when the farm is unknown or nothing matches.
     */
    public DefaultClient query(Integer farmID, Long fileSize) {
        FarmInformation farmInformation = farmID == null ? null : farms.get(farmID);
        if (farmInformation == null || farmInformation.getTransporterList() == null) {
            return null;
        }
        for (TransporterInformation transporter : farmInformation.getTransporterList()) {
            DefaultClient client = transporter.getDefaultClient();
            if (client == null) {
                continue;
            }
            if (fileSize == null) {
                return client;
            }
            List<TransporterRule> ruleList = transporter.getRuleList();
            // A transporter without rules cannot serve a file whose size is given.
            if (ruleList == null) {
                continue;
            }
            for (TransporterRule rule : ruleList) {
                // With rules [0,100) and [100, no upper bound), a size of 150 skips the first rule
                // and matches the second. A size of 50 against rules starting at 100 stops at once
                // and moves on to the next transporter.
                if (rule.getFileMinSize() != null && rule.getFileMinSize() > fileSize) {
                    break;
                }
                if (rule.matches(fileSize)) {
                    return client;
                }
            }
        }
        return null;
    }
}
