/*
 * Immutable message holding one MessageData payload, built through Builder, whose payload stays
 * null unless set. toByteArray passes the whole message to M_2.a. EMPTY is a builder-made instance
 * with a null payload, created when the class initializes.
 */
package messaging;

import com.google.firebase.messaging.M_2;

public final class Message2 {
    private static final Message2 EMPTY = new Builder().build();
    private final MessageData payload;

    Message2(
      MessageData payload) {
        this.payload = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public MessageData getPayload() {
        return payload;
    }

    public byte[] toByteArray() {
        return M_2.a(this);
    }

    public static final class Builder {
        private MessageData payload = null;

        Builder() {
        }

        public Message2 build() {
            return new Message2(
              this.payload);
        }

        public Builder setPayload(MessageData payload) {
            this.payload = payload;
            return this;
        }
    }
}
