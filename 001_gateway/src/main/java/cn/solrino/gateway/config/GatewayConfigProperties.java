/*
 * Binds settings under the "gateway" prefix, currently just an encrypt flag that defaults to true.
 * The bean is refresh-scoped, so a refresh can rebind changed values. It is registered only in
 * reactive web applications, and Lombok generates its accessors.
 */
package cn.solrino.gateway.config;

import lombok.Data;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClientsProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
@ConfigurationProperties("gateway")
@EnableConfigurationProperties(LoadBalancerClientsProperties.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@Data
public class GatewayConfigProperties {


    /**
     * 是否需要加密
     */
    private boolean encrypt = true;

}
