package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 创建资源目录响应体. Declares no fields; success is told by the envelope.
 */
@Data
public class MkdirResourceFileResponse {

}
