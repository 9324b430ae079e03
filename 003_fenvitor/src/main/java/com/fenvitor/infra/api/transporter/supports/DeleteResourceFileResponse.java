package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 删除资源文件响应体. Declares no fields; success is told by the envelope.
 */
@Data
public class DeleteResourceFileResponse {

}
