/*
 * Defines a protobuf-lite message that holds a repeated field 1 of EntryMessage values and a
 * builder that appends to it. Items are added through EntryListMessageBuilder.addItems, or copied
 * from an existing list with newBuilderFrom. writeTo and getSerializedSize walk the list in order,
 * encoding each item as a length-delimited submessage. Parsing runs in dynamicMethod, which
 * delegates each item to EntryMessage.parser() and copies the list before its first append
 * whenever the list is frozen.
 */
package app.proto.records;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Lite protobuf message holding a repeated list of {@link EntryMessage} (field 1).
 */
public final class EntryListMessage extends
                        GeneratedMessageLite<EntryListMessage, EntryListMessage.EntryListMessageBuilder> implements
                                                                                                     EntryListMessageOrBuilder {
    private static final EntryListMessage DEFAULT_INSTANCE;
    private static volatile Parser<EntryListMessage> PARSER;
    /**
     * Starts as the library's shared empty list; it must be copied before any add, which both
     * ensureItemsIsMutable and the parse loop do.
     */
    private Internal.ProtobufList<EntryMessage> items_;

    private EntryListMessage() {
        // Shares one empty list across instances instead of allocating a new one for each message.
        this.items_ = GeneratedMessageLite.emptyProtobufList();
    }

    public static EntryListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<EntryListMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Replaces a frozen list, such as the shared empty list or one frozen by MAKE_IMMUTABLE, with
     * a modifiable copy; a list that is already modifiable is kept.
     */
    private void ensureItemsIsMutable() {
        if (!items_.isModifiable()) {
            items_ = GeneratedMessageLite.mutableCopy(items_);
        }
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // Each item adds its tag, its length prefix and its own memoized serialized size; an empty
        // list gives 0.
        for (int i = 0; i < items_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(1, items_.get(i));
        }
        memoizedSerializedSize = size;
        return memoizedSerializedSize;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<EntryMessage> getItemsList() {
        return items_;
    }

    /**
     * Null items are rejected before the list is copied, so a failed call leaves the list
     * unchanged.
     */
    private void addItems(EntryMessage value) {
        if (value == null) {
            throw new NullPointerException();
        }


        ensureItemsIsMutable();
        items_.add(value);
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Items are written in list order, each under tag 1 with its size as a prefix.
        for (int i = 0; i < items_.size(); i++) {
            output.writeMessage(1, items_.get(i));
        }
    }

    /**
     * Starts from the empty default instance and merges the given message into it, so the builder
     * begins with that message's items.
     */
    public static EntryListMessageBuilder newBuilderFrom(
        EntryListMessage entryListMessage) {
        EntryListMessageBuilder builder = DEFAULT_INSTANCE.toBuilder();
        builder.mergeFrom(entryListMessage);
        return builder;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
        switch (method) {
    case NEW_MUTABLE_INSTANCE:
        return new EntryListMessage();
    case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
    case MAKE_IMMUTABLE:
        // Freezes the list, so later adds must copy it first.
        items_.makeImmutable();
        return null;
    case NEW_BUILDER:
        return new EntryListMessageBuilder();
    case VISIT:
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
        EntryListMessage other = (EntryListMessage)arg1;
        // The visitor combines this list with the other message's list.
        items_ = visitor.visitList(items_, other.items_);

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
                // Tag 10 is field 1 with wire type 2; each occurrence appends one more item, so
                // repeated tags build up the list.
                case 10: {
                    if (!items_.isModifiable()) {
                        items_ = GeneratedMessageLite.mutableCopy(items_);
                    }
                    // The nested item is read with the same extension registry that was passed in.
                    items_.add(input.readMessage(EntryMessage.parser(),
                            extensionRegistry));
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
    // Control reaches this case by falling through once the parse loop ends.
    case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
    case GET_PARSER:
        // The same double-checked lazy creation as in the other messages; PARSER is volatile for
        // this.
        if (PARSER == null) {
            synchronized (EntryListMessage.class) {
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

    public static final class EntryListMessageBuilder
                extends
                    GeneratedMessageLite.Builder<EntryListMessage, EntryListMessageBuilder>
                implements
                    EntryListMessageOrBuilder {
        public EntryListMessageBuilder addItems(EntryMessage value) {
            // The builder copies its instance before appending, so messages already built keep
            // their lists.
            copyOnWrite();
            instance.addItems(value);
            return this;
        }

        private EntryListMessageBuilder() {
            super(EntryListMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        // Freezes the default instance, and with it the shared empty list, before anything can use
        // it.
        DEFAULT_INSTANCE = new EntryListMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
