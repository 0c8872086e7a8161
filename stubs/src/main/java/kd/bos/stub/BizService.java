// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.stub;

/** A service of another cloud that {@code DispatchServiceHelper.invokeBizService} reaches by name. */
public interface BizService {
    Object invoke(String method, Object[] args);
}
