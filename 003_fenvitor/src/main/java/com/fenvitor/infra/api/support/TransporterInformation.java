/*
 * Describes a transporter as the manager returns it, with domestic and overseas values for host
 * and ports. The getters choose between them from static GlobalConfig flags on each call. The same
 * object can therefore answer differently if those flags change.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.transport.DefaultClient;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class TransporterInformation {

    private Integer id;

    private String endpoint;

    private String externalDomain;

    private String intranetDomain;

    private String host;

    /**
     * Lets the JSON key spelled exactly FASPPort fill this field.
     */
    @JsonAlias("FASPPort")
    private Integer FASPPort;

    @JsonAlias("SSHPort")
    private Integer SSHPort;

    private String osExternalDomain;

    private String osHost;

    private Integer osFASPPort;

    private Integer osSSHPort;

    private List<TransporterRule> ruleList;

    /**
     * The stored endpoint field is never returned: the getter picks intranetDomain when
     * internalTransmit is set, otherwise externalDomain.
     */
    public String getEndpoint() {
        return GlobalConfig.internalTransmit ? intranetDomain : externalDomain;
    }

    public String getHost() {
        return GlobalConfig.isOversea() ? osHost : host;
    }

    public Integer getFASPPort() {
        return GlobalConfig.isOversea() ? osFASPPort : FASPPort;
    }

    public Integer getSSHPort() {
        return GlobalConfig.isOversea() ? osSSHPort : SSHPort;
    }

    /**
     * A runtime client kept with the record, excluded from JSON.
     */
    @JsonIgnore
    @Getter
    @Setter
    private DefaultClient defaultClient;
}
