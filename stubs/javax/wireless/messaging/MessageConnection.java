/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package serves: only the members the game calls.
 * It sits on MicroEmulator's class path, never in the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
