package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "编辑上传任务请求实体")
public class EditUploadTaskRequest {

    public EditUploadTaskRequest() { }

    /**
     * Null and an empty list are different: they compare unequal and hash to 102 versus 60.
     */
    @Schema(name = "orderIds",description = "订单号")
    private List<String> orderIds;

    public List<String> getOrderIds() {
        return orderIds;
    }

    /**
     * Stores the given list itself; changes made through it afterwards show in equals, hashCode
     * and toString.
     */
    public void setOrderIds(List<String> orderIds) {
        this.orderIds = orderIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EditUploadTaskRequest)) return false;
        final EditUploadTaskRequest other = (EditUploadTaskRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$orderIds = this.getOrderIds();
        final Object other$orderIds = other.getOrderIds();
        // The order of IDs matters for equality, and duplicates count.
        if (this$orderIds == null ? other$orderIds != null : !this$orderIds.equals(other$orderIds)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EditUploadTaskRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $orderIds = this.getOrderIds();
        result = result * PRIME + ($orderIds == null ? 43 : $orderIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EditUploadTaskRequest(orderIds=" + this.getOrderIds() + ")";
    }
}
