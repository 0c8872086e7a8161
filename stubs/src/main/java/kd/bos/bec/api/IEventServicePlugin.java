// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/** A plugin that the platform's event centre calls when a business event it is registered on happens. */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
