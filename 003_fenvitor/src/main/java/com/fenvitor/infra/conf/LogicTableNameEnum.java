/*
 * Lists the logical table names advance_wallet_flow and advance_wallet_detail, and split tells
 * whether a name is one of them.
 */
package com.fenvitor.infra.conf;

import java.util.Objects;

public enum LogicTableNameEnum {
    /**
     * 钱包流水表
     */
    ADVANCE_WALLET_FLOW("advance_wallet_flow"),
    /**
     * 实缴明细表
     */
    ADVANCE_WALLET_DETAIL("advance_wallet_detail");

    /**
     * 逻辑表名
     */
    private final String name;

    /**
     * Exact, case-sensitive match against every constant's name; null and "ADVANCE_WALLET_FLOW"
     * both give false.
     */
    public static boolean split(String tableName) {
        for (LogicTableNameEnum logicTableNameEnum : LogicTableNameEnum.values()) {
            if (Objects.equals(logicTableNameEnum.getName(), tableName)) {
                return true;
            }
        }
        return false;
    }



    LogicTableNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
