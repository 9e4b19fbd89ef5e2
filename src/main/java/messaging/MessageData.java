package messaging;

/**
 * The payload that a Message2 carries; it holds no fields of its own.
 */
public final class MessageData {
}
