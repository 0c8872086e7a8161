// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

/** Stands in for a service of another cloud that only takes data in (cost, quality): it keeps what it receives. */
public class Receiver implements BizService {
    private final List<Object[]> received = new ArrayList<>();

    @Override
    public synchronized Object invoke(String method, Object[] args) {
        received.add(args);
        // Always returns null, whatever the method, where a real service would return what its
        // method returns.
        return null;
    }

    /** The arguments of every call received so far. */
    public synchronized List<Object[]> getReceived() {
        return new ArrayList<>(received);
    }
}
