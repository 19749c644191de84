/*
 * Stand-in for the premium-SMS billing service. MicroEmulator opens "sms://..." through this class.
 * It always answers unpaid: send() fails with an IOException, so every purchase check fails.
 * Only a test may set paid, to let a send go through. It sits on MicroEmulator's class path, never in the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid = false;

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    /**
     * Ignores type and always returns a TextMessage; JSR-120 rejects unknown types.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("billing refused: unpaid");
        }
    }

    public void close() {
    }
}
