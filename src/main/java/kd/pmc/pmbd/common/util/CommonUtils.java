/*
 * Joins the given field names with commas, e.g. id and name give "id,name".
 */
package kd.pmc.pmbd.common.util;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 拼接查询字段，逗号分隔
     */
    public static String getSelects(String... fields) {
        return String.join(",", fields);
    }
}
