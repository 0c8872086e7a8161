/*
 * Reads a header field, or an entry-row field, of a form data model as a BigDecimal, reading null
 * or blank as zero.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

public class MMCUtils {

    /**
     * 取表头字段的数值，为空时返回0
     *
     * @param dm        数据模型
     * @param fieldName 字段标识
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String fieldName) {
        return toBigDecimal(dm.getValue(fieldName));
    }

    /**
     * 取分录字段在指定行的数值，为空时返回0
     *
     * @param dm        数据模型
     * @param fieldName 字段标识
     * @param rowIndex  分录行号
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String fieldName, int rowIndex) {
        return toBigDecimal(dm.getValue(fieldName, rowIndex));
    }

    /**
     * A BigDecimal is returned as is; anything else is parsed from its trimmed text, e.g. Integer
     * 5 gives 5 and " 2.50 " gives 2.50, while text that is not a number throws
     * NumberFormatException.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
