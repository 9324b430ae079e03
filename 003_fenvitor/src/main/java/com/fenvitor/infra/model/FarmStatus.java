package com.fenvitor.infra.model;

/**
 * 集合状态
 */
public enum FarmStatus {

    /**
     * 集合状态 下架0
     */
    OFF_SHELF(0),

    /**
     * 集合状态 销毁10
     */
    DESTROYED(10),


    /**
     * 集合状态 部署失败20
     */
    DEPLOY_FAILED(20),

    /**
     * 集合状态 部署异常30
     */
    DEPLOY_EXCEPTION(30),


    /**
     * 集合状态 部署中40
     */
    DEPLOYING(40),

    /**
     * 集合状态 停用50
     */
    DEFAULT_DISABLED(50),

    /**
     * 集合状态 灰度60
     */
    GRAY(60),


    /**
     * 集合状态可用70
     */
    ENABLED(70);

    /**
     * Codes rise in steps of 10 from 0 to 70. Compare through getCode, because ordinal differs
     * from code.
     */
    private final Integer code;

    FarmStatus(final Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

}
