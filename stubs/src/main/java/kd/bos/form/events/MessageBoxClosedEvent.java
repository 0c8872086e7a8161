// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.events;

/** The answer to a message box, handed to a plug-in. */
public class MessageBoxClosedEvent {
}
