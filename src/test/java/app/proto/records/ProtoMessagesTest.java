package app.proto.records;

import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProtoMessagesTest {

    @Test
    public void detailsRoundTrip() throws Exception {
        DetailsMessage details = DetailsMessage.newBuilder().setName("Ann").setEmail("ann@example.org").setPhone("+15551234").build();
        DetailsMessage parsed = DetailsMessage.parser().parseFrom(details.toByteArray());
        assertEquals("Ann", parsed.getName());
        assertEquals("ann@example.org", parsed.getEmail());
        assertEquals("+15551234", parsed.getPhone());
        // Message equality covers every field.
        assertEquals(details, parsed);
    }

    @Test
    public void entryListRoundTrip() throws Exception {
        // Starting from the default instance, the list holds only the two items added.
        EntryListMessage list = EntryListMessage.newBuilderFrom(EntryListMessage.getDefaultInstance())
                .addItems(EntryMessage.newBuilder().setLabel("calls").setCount(3).build())
                .addItems(EntryMessage.newBuilder().setLabel("minutes").setCount(5000000000L).build())
                .build();
        EntryListMessage parsed = EntryListMessage.parser().parseFrom(list.toByteArray());
        assertEquals(2, parsed.getItemsList().size());
        assertEquals("minutes", parsed.getItemsList().get(1).getLabel());
        assertEquals(list, parsed);
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void bytesThatAreNoMessageAreRefused() throws Exception {
        // These bytes are no valid message, so parseFrom must throw rather than return a partial
        // one.
        DetailsMessage.parser().parseFrom(new byte[]{10, 50, 'x'});
    }
}
