/*
 * Holds the planned begin, finish and day count of one template row; days is never null, since it
 * is zero by default and when null is passed, and there are no setters.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 模板行计算出的计划时间：开始、完成、工期（天）
 */
public class TimeResult {

    private Date beginDate;
    private Date finishDate;
    private BigDecimal days = BigDecimal.ZERO;

    public TimeResult() {
    }

    public TimeResult(Date beginDate, Date finishDate, BigDecimal days) {
        this.beginDate = beginDate;
        this.finishDate = finishDate;
        this.days = days == null ? BigDecimal.ZERO : days;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public BigDecimal getDays() {
        return days;
    }
}
