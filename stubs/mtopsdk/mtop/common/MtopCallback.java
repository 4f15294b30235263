/*
 * Replacement for the mtopsdk client (outside code): the listener that asyncRequest calls.
 */
package mtopsdk.mtop.common;

public interface MtopCallback {
    interface MtopFinishListener {
        void onFinished(MtopFinishEvent event, Object context);
    }
}
