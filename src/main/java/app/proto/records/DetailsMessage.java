/*
 * Defines a protobuf-lite message with three UTF-8 string fields, tagged 1, 2 and 3, and a builder
 * that is the only way to set them. A message is built by copying the immutable default instance
 * into a builder and calling its setters. It is written with writeTo after getSerializedSize has
 * sized it, and it is read back through parser(). Reading, merging and creation all pass through
 * dynamicMethod, which the GeneratedMessageLite base class calls with a MethodToInvoke value. A
 * field that holds the empty string counts as unset and is never written.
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
 * Lite protobuf message with three string fields: name (1), email (2) and phone (3).
 */
public final class DetailsMessage
                  extends
                      GeneratedMessageLite<DetailsMessage, DetailsMessage.DetailsMessageBuilder>
                  implements
                      DetailsMessageOrBuilder {
    /**
     * Shared immutable instance with all three fields empty; newBuilder, parser and the builder
     * constructor all start from it.
     */
    private static final DetailsMessage DEFAULT_INSTANCE;
    /**
     * Created lazily in GET_PARSER; volatile so that the double-checked locking there publishes a
     * fully built parser to other threads.
     */
    private static volatile Parser<DetailsMessage> PARSER;
    private String email_;
    private String name_;
    private String phone_;

    /**
     * Every field starts as the empty string, never null, so the isEmpty checks in writeTo,
     * getSerializedSize and VISIT need no null guard.
     */
    private DetailsMessage() {
        this.name_ = "";
        this.email_ = "";
        this.phone_ = "";
    }

    /**
     * Private, so only DetailsMessageBuilder can call it; rejecting null keeps the fields
     * non-null.
     */
    private void setName(String string) {
        if (string == null) {
            throw new NullPointerException();
        }


        this.name_ = string;
    }

    public static DetailsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Each call returns a fresh builder seeded from the default instance, so two builders never
     * share state.
     */
    public static DetailsMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Parser<DetailsMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public String getEmail() {
        return email_;
    }

    public String getPhone() {
        return phone_;
    }

    public String getName() {
        return name_;
    }

    private void setEmail(String string) {
        if (string == null) {
            throw new NullPointerException();
        }


        this.email_ = string;
    }

    private void setPhone(String string) {
        if (string == null) {
            throw new NullPointerException();
        }


        this.phone_ = string;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields go out in tag order 1, 2, 3, and empty values are skipped, so a message with
        // every field empty serializes to zero bytes.
        if (!name_.isEmpty()) {
            output.writeString(1, getName());
        }
        if (!email_.isEmpty()) {
            output.writeString(2, getEmail());
        }
        if (!phone_.isEmpty()) {
            output.writeString(3, getPhone());
        }
    }

    @Override
    public int getSerializedSize() {
        // A value of -1 means the size has not been computed yet; any other value is returned as
        // is, so fields must not change after the first call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (!name_.isEmpty()) {
            // Counts the tag, the length prefix and the UTF-8 bytes; for example, name "Ann" takes
            // 1 + 1 + 3 = 5 bytes.
            size += CodedOutputStream.computeStringSize(1, getName());
        }
        if (!email_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(2, getEmail());
        }
        if (!phone_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(3, getPhone());
        }
        memoizedSerializedSize = size;
        return memoizedSerializedSize;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
        // Dispatcher through which the base class asks for a new instance, a builder, a merge, a
        // parse, the default instance or the parser.
        switch (method) {
        case NEW_MUTABLE_INSTANCE:
            return new DetailsMessage();
        case IS_INITIALIZED:
            // No field is checked here, and the non-null return value signals that the message is
            // initialized.
            return DEFAULT_INSTANCE;
        case MAKE_IMMUTABLE:
            return null;
        case NEW_BUILDER:
            return new DetailsMessageBuilder();
        case VISIT:
            // Merges field by field, passing "non-empty" as the presence flag of each side so the
            // visitor can choose which value to keep.
            GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
            DetailsMessage other = (DetailsMessage)arg1;
            name_ = visitor.visitString(!name_.isEmpty(), name_,
                !other.name_.isEmpty(), other.name_);
            email_ = visitor.visitString(!email_.isEmpty(), email_,
                !other.email_.isEmpty(), other.email_);
            phone_ = visitor.visitString(!phone_.isEmpty(), phone_,
                !other.phone_.isEmpty(), other.phone_);

            return this;
        case MERGE_FROM_STREAM:
            CodedInputStream input = (CodedInputStream)arg0;
            ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
            boolean done = false;
            // Reads tag by tag until the end of input or an end-group tag; a field that appears
            // more than once keeps its last value.
            while (!done) {
                try {
                    int tag = input.readTag();
                    switch (tag) {
                    // A tag of 0 means the input is exhausted.
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unknown tags are skipped rather than rejected; skipField returns false
                        // on an end-group tag, which also ends the loop.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 shifted left by 3 with wire type 2 (length-delimited); 18
                    // and 26 are fields 2 and 3 in the same way.
                    case 10: {
                        name_ = input.readStringRequireUtf8();
                        break;
                    }
                    case 18: {
                        email_ = input.readStringRequireUtf8();
                        break;
                    }
                    case 26: {
                        phone_ = input.readStringRequireUtf8();
                        break;
                    }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Each failure is wrapped in a RuntimeException that carries the partly filled
                    // message through setUnfinishedMessage.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                        (new InvalidProtocolBufferException(
                            e.getMessage())).setUnfinishedMessage(this));
                } finally {
                }
            }
        // Once parsing ends, control falls through into this case and returns the default
        // instance.
        case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
        case GET_PARSER:
            // The first check skips locking once the parser exists; the second stops two threads
            // from each creating one.
            if (PARSER == null) {
                synchronized (DetailsMessage.class) {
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

    public static final class DetailsMessageBuilder extends
                                                    GeneratedMessageLite.Builder<DetailsMessage, DetailsMessageBuilder> implements
                                                                                               DetailsMessageOrBuilder {
        public DetailsMessageBuilder setName(String string) {
            // copyOnWrite gives the builder its own instance before the private setter changes it;
            // setEmail and setPhone below follow the same pattern.
            copyOnWrite();
            instance.setName(string);
            return this;
        }

        public DetailsMessageBuilder setEmail(String string) {
            copyOnWrite();
            instance.setEmail(string);
            return this;
        }

        public DetailsMessageBuilder setPhone(String string) {
            copyOnWrite();
            instance.setPhone(string);
            return this;
        }

        private DetailsMessageBuilder() {
            super(DetailsMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        // Runs when the class initializes, before any static method can hand out DEFAULT_INSTANCE,
        // and freezes it so it can be shared.
        DEFAULT_INSTANCE = new DetailsMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
