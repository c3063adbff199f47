// Stand-in for the paho.mqtt.android fork's Ack: how arrived messages are acknowledged.
package info.mqtt.android.service;

public enum Ack {
    /** Messages are acknowledged as soon as they have been handed to the callback. */
    AUTO_ACK
}
