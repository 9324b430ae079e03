package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 资源上传计划响应体. Declares no fields; the callers drop the reply.
 */
@Data
public class ResourcePlanResponse {

}
