/*
 * String constants used by gateway code: two name suffixes and the trace-id key.
 */
package cn.solrino.gateway.cons;

public class SystemCons {


    public static final String MGR = "-mgr";

    public static final String BIZ = "-biz";

    /**
     * 链路追踪id
     */
    public static final String TRACE_ID = "TraceId";


}
