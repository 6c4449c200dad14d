/*
 * Type that both DetailsMessage and its builder implement; it adds no methods.
 */
package app.proto.records;

import com.google.protobuf.MessageLiteOrBuilder;

public interface DetailsMessageOrBuilder extends MessageLiteOrBuilder {}
