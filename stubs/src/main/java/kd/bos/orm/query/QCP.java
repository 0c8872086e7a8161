// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String large_than = ">";
    public static final String less_than = "<";
    public static final String like = "like";
}
