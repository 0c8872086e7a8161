// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
