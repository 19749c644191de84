/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package serves: only the members the game calls.
 * It sits on MicroEmulator's class path, never in the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
