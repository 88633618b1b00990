/*
 * Streaming intent receiver for this app that takes all its behaviour from the framework receiver.
 */
package fi.cyrolio.rpf.receiver;

public class StreamingIntentReceiver extends com.renvolia.framework.receiver.StreamingIntentReceiver {
}
