/*
 * Feeds hand-built protobuf wire bytes to the ProtoMessages decoders. The tests check varints,
 * zigzag, length-delimited strings and little-endian fixed64 values, as well as skipping of
 * unknown fields and the default of true for commentsEnabled. They also check that input ending in
 * the middle of a field is rejected.
 */
package de.quatanor.funnyjokes.legacy.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Wire rules that ProtoMessages relies on. */
public class ProtoDecoderTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void varintsZigzagStringsAndUnknownFields() throws Exception {
        // id 300 (two-byte varint), field 5 (unknown to CategoryProtoMsg, skipped), slug "ab",
        // jokeCount -1 as a ten-byte varint.
        ProtoMessages.CategoryProtoMsg cat = ProtoMessages.CategoryProtoMsg.decode(bytes(
                0x08, 0xAC, 0x02, 0x28, 0x07, 0x12, 0x02, 'a', 'b',
                0x38, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01));
        // Varint AC 02: 0x2C plus 0x02 shifted left by seven gives 44 + 256 = 300.
        assertEquals(300, cat.id);
        assertEquals("ab", cat.slug);
        assertEquals(-1, cat.jokeCount);

        // sint32: wire 3 is -2 and wire 2 is 1.
        ProtoMessages.CommentProtoMsg comment =
                ProtoMessages.CommentProtoMsg.decode(bytes(0x38, 0x03, 0x40, 0x02));
        // Zigzag is (n >>> 1) ^ -(n & 1): 3 gives 1 ^ -1 = -2.
        assertEquals(-2, comment.voteScore);
        assertEquals(1, comment.myVote);
    }

    @Test
    public void doublesAreEightLittleEndianBytesAndCommentsFlagDefaultsOn() throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        // Tag 0x61 has wire type 1, eight fixed bytes; tag 0x68 is a varint field holding 4.
        buffer.put((byte) 0x61).putDouble(3.75).put((byte) 0x68).put((byte) 0x04);
        ProtoMessages.JokeProtoMsg joke = ProtoMessages.JokeProtoMsg.decode(buffer.array());
        assertEquals(3.75, joke.avgRating, 0.0);
        assertEquals(4, joke.ratingCount);
        assertEquals(true, joke.commentsEnabled);
        // Tag 88 01 is one two-byte varint; an explicit 0 after it turns the flag off.
        assertFalse(ProtoMessages.JokeProtoMsg.decode(bytes(0x88, 0x01, 0x00)).commentsEnabled);
    }

    @Test
    public void truncatedInputThrows() {
        // Cases: a tag with no value, a varint whose continuation bit points past the end, a
        // length of 5 with one byte, and a double with two of its eight bytes.
        int[][] broken = {{0x08}, {0x08, 0x80}, {0x12, 0x05, 'a'}, {0x61, 0x00, 0x00}};
        for (int[] data : broken) {
            try {
                ProtoMessages.JokeProtoMsg.decode(bytes(data));
                fail("decoded truncated input");
            } catch (Exception expected) {
            }
        }
    }
}
