/*
 * Produces a logged-in DefaultClient for a farm, retrying until one is found. create asks the
 * shared identity holder for a client. If the farm is not cached, or a previous query failed,
 * obtain rebuilds the farm's entry. It takes the endpoint and JWT token from the transporter
 * selector and lists transporters through the manager API. It then logs a fresh client into each
 * transporter, sorts each transporter's rules by minimum file size, and adds the farm to the
 * holder. initClient and asperaConfig assemble each client's configuration.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmInformation;
import com.fenvitor.infra.api.support.IdentityInformation;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.support.TransporterRule;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.model.LoginRequest;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHolder {
    private static final Logger log = LoggerFactory.getLogger(ClientHolder.class);

    private ClientHolder() {
    }

    public static DefaultClient create(Integer farmID) {
        return create(farmID, null);
    }

    /**
     * Loops with no retry limit. Each null query waits 5 seconds and forces a full rebuild of the
     * farm's information on the next pass. fileSize may be null, as the one-argument overload
     * passes, and is handed to query unchanged.
     */
    public static DefaultClient create(Integer farmID, Long fileSize) {
        DefaultClient client = null;
        boolean refresh = false;
        while (client == null) {
            IdentityInformation identityInformation = obtain(farmID, refresh);
            client = identityInformation.query(farmID, fileSize);
            if (client == null) {
                log.error("query DefaultClient failure, After 5s will retry");
                BlockUtils.sleep(5000L);
                // Set after the first failure so that later passes skip the cached entry and
                // refetch the token, endpoint and transporter list.
                refresh = true;
            }
        }
        return client;
    }

    /**
     * Works on the single shared IdentityInformation in place. On a rebuild it overwrites the auth
     * and JWT tokens and adds a new FarmInformation, then returns that same holder object.
     */
    static IdentityInformation obtain(Integer farmID, boolean refresh) {
        IdentityInformation identityInformation = StaticObjects.identityInformationHolder.obtain();
        // The cached holder is reused only when no refresh was requested and it already knows this
        // farm.
        if (!refresh && identityInformation.contains(farmID)) {
            return identityInformation;
        }
        identityInformation.setAuthToken(StaticObjects.authToken);
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmID);
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getFarmEndpoint();
        FarmInformation farmInformation = new FarmInformation();
        farmInformation.setId(farmID);
        farmInformation.setEndpoint(endpoint);
        identityInformation.setJWTToken(JWTToken);

        ManagerApi managerApi = new ManagerApi(endpoint);
        List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
        farmInformation.setTransporterList(transporterInformationList);
        for (TransporterInformation transporterInformation : transporterInformationList) {
            // Exceptions from the manager API or from login are not caught here or in create, so
            // they escape the retry loop. That loop only handles a null client.
            initClient(transporterInformation, JWTToken);

            // Rules are stored in ascending order of minimum file size. A null minimum size makes
            // this natural-order comparator throw.
            List<TransporterRule> sortedRules = transporterInformation.getRuleList().stream()
                    .sorted(Comparator.comparing(TransporterRule::getFileMinSize))
                    .collect(Collectors.toList());

            transporterInformation.setRuleList(sortedRules);
        }
        identityInformation.add(farmInformation);
        return identityInformation;
    }

    static void initClient(TransporterInformation transporterInformation, final String JWTToken) {
        ClientConfiguration config = new ClientConfiguration();
        config.setUserAgent("xneo-transport-sdk");
        config.setMD5Check(GlobalConfig.MD5Check);
        config.setEndpoint(transporterInformation.getEndpoint());
        config.setAsperaConfig(asperaConfig(transporterInformation));

        // The farm JWT is sent as the credential named X-JWT-TOKEN.
        DefaultCredentialProvider credentialProvider = new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", JWTToken));
        DefaultClient client = new DefaultClient(credentialProvider, config);

        client.login(new LoginRequest());
        transporterInformation.setDefaultClient(client);
    }

    static AsperaConfig asperaConfig(TransporterInformation transporterInformation) {
        AsperaConfig asperaConfig = new AsperaConfig();
        asperaConfig.setHost(transporterInformation.getHost());
        // Ports are turned into strings by concatenation, because the Aspera settings take text.
        asperaConfig.setFASPPort("" + transporterInformation.getFASPPort());
        asperaConfig.setSSHPort("" + transporterInformation.getSSHPort());
        asperaConfig.setLogPath(PathUtils.ascpLogPath());
        asperaConfig.setExe(PathUtils.ascp());
        // In the production environment the Aspera password is cleared to null.
        if (GlobalConfig.productionEnvironment) {
            asperaConfig.setPassword(null);
        }
        // The transmit format is overridden only when one is configured; otherwise the
        // AsperaConfig default stays.
        if (GlobalConfig.transmitFormat != null) {
            asperaConfig.setFormat(GlobalConfig.transmitFormat);
        }
        return asperaConfig;
    }
}
