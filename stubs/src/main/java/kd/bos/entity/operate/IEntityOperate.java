// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setRemoteInvoke(boolean remoteInvoke);
}
