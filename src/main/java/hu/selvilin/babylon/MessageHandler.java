/*
 * Declares the messaging calls the service relies on: lifecycle, play acknowledgement, and
 * listener registration.
 */
package hu.selvilin.babylon;

public interface MessageHandler {
    void init();
    void close();
    void playTerminated();
    void sendPlayAck(int id);

    void setPlayRequestListener(MessageHandlerImpl.OnPlayRequestListener listener);

}
