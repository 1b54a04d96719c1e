/*
 * Walks a protobuf byte array once, front to back. Callers loop on hasMore and readField, then
 * convert each value with asInt32, asSint32 and the like according to the field number. Each read
 * checks the remaining length and throws IOException on truncated or unsupported input.
 */
package de.quatanor.funnyjokes.legacy.proto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads protobuf wire format field by field. Varints come back as Integer (the low 32 bits),
 * 64-bit and 32-bit fields as their raw bytes, length-delimited fields as byte[].
 */
public final class ProtoDecoder {
    private final byte[] data;
    private int pos;

    public ProtoDecoder(byte[] data) {
        // A null array reads as empty, so hasMore is false at once.
        this.data = data != null ? data : new byte[0];
    }

    public boolean hasMore() {
        return pos < data.length;
    }

    public ProtoField readField() throws IOException {
        // A tag byte of 0x0A is 10: field 10 >>> 3 = 1, wire type 10 & 7 = 2.
        long tag = readVarint();
        int field = (int) (tag >>> 3);
        int wireType = (int) (tag & 7);
        switch (wireType) {
            case 0:
                // The cast keeps the low 32 bits, so a negative int32 sent as a ten-byte varint
                // comes back negative.
                return new ProtoField(field, Integer.valueOf((int) readVarint()));
            case 1:
                return new ProtoField(field, readBytes(8));
            case 2:
                long length = readVarint();
                // A length varint with its top bit set is negative as a long and is refused here.
                if (length < 0 || length > data.length - pos) {
                    throw new IOException("Truncated field " + field);
                }
                return new ProtoField(field, readBytes((int) length));
            case 5:
                return new ProtoField(field, readBytes(4));
            default:
                throw new IOException("Unsupported wire type " + wireType);
        }
    }

    private long readVarint() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos >= data.length) {
                throw new IOException("Truncated varint");
            }
            int b = data[pos++] & 0xFF;
            // Seven bits per byte, lowest first: 0x96 0x01 gives 0x16 | 1 << 7 = 150.
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Malformed varint");
    }

    private byte[] readBytes(int count) throws IOException {
        if (count > data.length - pos) {
            throw new IOException("Truncated input");
        }
        byte[] out = new byte[count];
        System.arraycopy(data, pos, out, 0, count);
        pos += count;
        return out;
    }

    public static int asInt32(Integer value) {
        return value != null ? value.intValue() : 0;
    }

    public static int asSint32(Integer value) {
        int n = asInt32(value);
        // Zigzag decoding: 1 gives -1, 2 gives 1, 3 gives -2.
        return (n >>> 1) ^ -(n & 1);
    }

    public static boolean asBool(Integer value) {
        return asInt32(value) != 0;
    }

    public static String asString(byte[] value) {
        return value != null ? new String(value, StandardCharsets.UTF_8) : "";
    }

    public static double unpackDouble(byte[] value) {
        long bits = 0;
        // Little-endian order: byte 7 is shifted in first and ends up most significant.
        for (int i = 7; i >= 0; i--) {
            bits = (bits << 8) | (value[i] & 0xFFL);
        }
        return Double.longBitsToDouble(bits);
    }

    public static final class ProtoField {
        public final int field;
        public final Object value;

        public ProtoField(int field, Object value) {
            this.field = field;
            this.value = value;
        }
    }
}
