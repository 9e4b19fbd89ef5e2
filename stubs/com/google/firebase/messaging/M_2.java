// Stand-in for an obfuscated encoder of the messaging library: writes a Message2 in the protobuf
// wire format, where its payload (field 1, an empty message) is present or absent.
package com.google.firebase.messaging;

import messaging.Message2;

public final class M_2 {
    public static byte[] a(Message2 message) {
        if (message.getPayload() == null) {
            return new byte[0];
        }
        // Tag of field 1 with wire type 2 (length-delimited), then the payload's length 0.
        return new byte[] {0x0a, 0x00};
    }
}
