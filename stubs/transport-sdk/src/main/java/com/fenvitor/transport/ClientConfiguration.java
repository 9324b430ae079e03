// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

/**
 * Settings of a {@link DefaultClient}: the transporter endpoint (base URL, e.g. http://host:port),
 * the User-Agent sent with each request, the live MD5 switch and the Aspera settings.
 */
@Data
public class ClientConfiguration {
    private String endpoint;
    private String userAgent;
    /** Read on every upload: when true, bodies carry a Content-MD5 header. */
    private AtomicBoolean MD5Check = new AtomicBoolean(false);
    /** Carried only; transfers run over HTTP whatever the engine. */
    private AsperaConfig asperaConfig;
}
