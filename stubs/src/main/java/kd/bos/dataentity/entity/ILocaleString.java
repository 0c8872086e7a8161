// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
