/*
 * Defines a protobuf-lite message with a string label as field 1 and a 64-bit signed count as
 * field 2. It is built only through EntryMessageBuilder and read through parser(), and
 * EntryListMessage uses that parser for each of its items. Empty labels and zero counts are
 * treated as unset and left out of the wire form, so setting either one back to its default makes
 * it disappear from serialized output. Serialization, sizing and parsing follow the same structure
 * as in DetailsMessage.
 */
package app.proto.records;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message with a string label (field 1) and a 64-bit count (field 2).
 */
public final class EntryMessage extends
                  GeneratedMessageLite<EntryMessage, EntryMessage.EntryMessageBuilder> implements
                                                                                       EntryMessageOrBuilder {
    private static final EntryMessage DEFAULT_INSTANCE;
    private static volatile Parser<EntryMessage> PARSER;
    /**
     * Defaults to 0 through Java field initialization; 0 counts as unset.
     */
    private long count_;
    private String label_;

    /**
     * Only the label needs an explicit value, since a Java long already defaults to 0.
     */
    private EntryMessage() {
        this.label_ = "";
    }

    private void setLabel(String string) {
        if (string == null) {
            throw new NullPointerException();
        }


        this.label_ = string;
    }

    /**
     * Each builder gets its own copy of the default instance.
     */
    public static EntryMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Parser<EntryMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // For example, label "ab" with count 300 gives 1 + 1 + 2 = 4 bytes, plus 1 + 2 = 3 bytes
        // for the count, 7 bytes in all.
        if (!label_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, getLabel());
        }
        // A negative count is encoded as a 10-byte varint, because int64 is not zig-zag encoded.
        long count = count_;
        if (count != 0) {
            size += CodedOutputStream.computeInt64Size(2, count);
        }
        memoizedSerializedSize = size;
        return memoizedSerializedSize;
    }

    public String getLabel() {
        return label_;
    }

    /**
     * Any long is accepted, including negative values, so no checks are made.
     */
    private void setCount(long count) {
        count_ = count;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!label_.isEmpty()) {
            output.writeString(1, getLabel());
        }
        // A count of 0 is not written, so it reads back as the default value 0.
        long count = count_;
        if (count != 0) {
            output.writeInt64(2, count);
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
        switch (method) {
        case NEW_MUTABLE_INSTANCE:
            return new EntryMessage();
        case IS_INITIALIZED:
            return DEFAULT_INSTANCE;
        case MAKE_IMMUTABLE:
            return null;
        case NEW_BUILDER:
            return new EntryMessageBuilder();
        case VISIT:
            GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
            EntryMessage other = (EntryMessage)arg1;
            // Presence is judged by a non-empty label and a non-zero count, the same rules used
            // when writing.
            label_ = visitor.visitString(!label_.isEmpty(), label_,
                !other.label_.isEmpty(), other.label_);
            count_ = visitor.visitLong(count_ != 0, count_, other.count_ != 0,
                other.count_);

            return this;
        case MERGE_FROM_STREAM:
            CodedInputStream input = (CodedInputStream)arg0;
            ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
            boolean done = false;
            while (!done) {
                try {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        label_ = input.readStringRequireUtf8();
                        break;
                    }
                    // Tag 16 is field 2 with wire type 0 (varint).
                    case 16: {
                        count_ = input.readInt64();
                        break;
                    }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                        (new InvalidProtocolBufferException(
                            e.getMessage())).setUnfinishedMessage(this));
                } finally {
                }
            }
        // Reached by falling through once the parse loop ends.
        case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
        case GET_PARSER:
            // Created once under the class lock; later calls return the same parser.
            if (PARSER == null) {
                synchronized (EntryMessage.class) {
                    if (PARSER == null) {
                        PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                    }
                }
            }
            return PARSER;
        default:
            throw new UnsupportedOperationException();
        }
    }

    public static final class EntryMessageBuilder extends
                                                  GeneratedMessageLite.Builder<EntryMessage, EntryMessageBuilder> implements
                                                                                         EntryMessageOrBuilder {
        public EntryMessageBuilder setLabel(String string) {
            copyOnWrite();
            instance.setLabel(string);
            return this;
        }

        /**
         * copyOnWrite runs before the change, so messages already built from this builder keep
         * their old count.
         */
        public EntryMessageBuilder setCount(long count) {
            copyOnWrite();
            instance.setCount(count);
            return this;
        }

        private EntryMessageBuilder() {
            super(EntryMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        // Builds the shared default instance and freezes it before any builder or parser uses it.
        DEFAULT_INSTANCE = new EntryMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
