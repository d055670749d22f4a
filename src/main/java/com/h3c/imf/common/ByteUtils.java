/*
 * Static helpers that BER-encode and decode ASN.1 values with the com.ibm.asn1 library, print
 * buffers as hex, and convert between unsigned integers and big-endian bytes. Decoding reads
 * through a ByteBufferInputStream, so the caller's buffer position does not move. The FromBytes
 * readers consume bytes from the given buffer after checking that it is big-endian. The ToBytes
 * writers check the value against the matching maximum constant and throw IllegalArgumentException
 * when it falls outside.
 */
package com.h3c.imf.common;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.ASN1Type;
import com.ibm.asn1.BERDecoder;
import com.ibm.asn1.BEREncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 
 * utils for bytes
 * 
 */
public final class ByteUtils {
    private ByteUtils() {
        // No instance allowed
    }

    /**
     * unsigned char 的最大值
     */
    public static final short UNSIGNED_CHAR_MAX_VALUE = (short) ((1 << 8) - 1);

    /**
     * unsigned short 的最大值
     */
    public static final int UNSIGNED_SHORT_MAX_VALUE = (1 << 16) - 1;

    /**
     * unsigned long 的最大值
     */
    public static final long UNSIGNED_LONG_MAX_VALUE = ((long) 1 << 32) - 1;

    /**
     * ASN.1编码
     * 
     * @param value
     * @return ByteBuffer
     * @throws ASN1Exception
     */
    public static ByteBuffer encodeASN1(ASN1Type value) throws ASN1Exception {
        BEREncoder enc = new BEREncoder();
        value.encode(enc);
        // Once encode returns, toByteArray holds the complete encoding, and the wrapped buffer
        // starts at position 0.
        return ByteBuffer.wrap(enc.toByteArray());
    }

    /**
     * 将ByteBuffer转换成16进制字符串
     * 
     * @param buffer
     * @return String
     */
    public static String dumpBuffer(ByteBuffer buffer) {
        // Duplicating and rewinding prints every byte from index 0 up to the limit, whatever the
        // current position, without moving the caller's position. Bytes 0x0A and 0xFF print as "a
        // ff ", in lower case with no zero padding and with a trailing space.
        ByteBuffer dup = buffer.duplicate();
        dup.rewind();
        StringBuilder sb = new StringBuilder();
        while (dup.hasRemaining()) {
            sb.append(Integer.toHexString(dup.get() & 0xFF) + ' ');
        }
        return sb.toString();
    }

    /**
     * ASN.1解码
     * 
     * @param buffer
     * @param valueClass
     * @return AS1Type
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ASN1Exception
     */
    public static ASN1Type decodeASN1(ByteBuffer buffer, Class<? extends ASN1Type> valueClass) throws InstantiationException, IllegalAccessException,
            ASN1Exception {
        BERDecoder dec = new BERDecoder(new ByteBufferInputStream(buffer));
        // newInstance needs an accessible no-argument constructor on valueClass; decode then fills
        // the new instance from the stream.
        ASN1Type value = valueClass.newInstance();
        value.decode(dec);
        return value;
    }

    /**
     * ASN.1解码
     * 
     * @param buffer
     * @param valueClass
     * @return AS1Type
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ASN1Exception
     */
    public static ASN1Type decodeASN1(List<ByteBuffer> buffer, Class<? extends ASN1Type> valueClass) throws InstantiationException, IllegalAccessException,
            ASN1Exception {
        // The buffers are read back to back as one encoding, so a value split across several
        // buffers decodes as a whole.
        BERDecoder dec = new BERDecoder(new ByteBufferInputStream(buffer));
        ASN1Type value = valueClass.newInstance();
        value.decode(dec);
        return value;
    }

    /**
     * 将short型转换成无符号的byte
     * 
     * @param value
     * @return byte
     */
    public static byte uCharToByte(short value) {
        // Accepts 0 to 255; 200 comes back as the byte -56, bit pattern 0xC8.
        if (0 <= value && value <= UNSIGNED_CHAR_MAX_VALUE) {
            return (byte) value;
        } else {
            throw new IllegalArgumentException("Value exceeds limitation,can't convert to unsigned byte");
        }
    }

    /**
     * 将无符号的byte转换成long型
     * 
     * @param buffer
     *            要先把BIG_ENDIAN设置为true
     * @return long
     */
    public static long uLongFromBytes(ByteBuffer buffer) {
        // The order check runs before any byte is read, so a rejected buffer keeps its position.
        if (buffer.order() != ByteOrder.BIG_ENDIAN) {
            throw new IllegalArgumentException("ByteOrder is not BIG_ENDIAN!");
        }
        byte[] val = new byte[4];
        buffer.get(val);
        // The top byte is widened to long before the shift, so values of 2^31 and above stay
        // positive: bytes FF 00 00 01 give 4278190080 + 1 = 4278190081. Fewer than four remaining
        // bytes throws BufferUnderflowException.
        long v1 = (long) (val[0] & (0xFF)) << 24;
        int v2 = (val[1] & (0xFF)) << 16;
        int v3 = (val[2] & (0xFF)) << 8;
        int v4 = (val[3] & (0xFF)) << 0;
        return v1 + v2 + v3 + v4;
    }

    /**
     * 将无符号的long 转换成无符号的byte
     * 
     * @param value
     * @return byte
     */
    public static byte[] uLongToBytes(long value) {
        // Accepts 0 to 2^32-1 and writes the most significant byte first, so 258 gives 00 00 01
        // 02.
        if (0 <= value && value <= UNSIGNED_LONG_MAX_VALUE) {
            byte[] val = new byte[4];
            val[0] = (byte) ((value >>> 24) & 0xFF);
            val[1] = (byte) ((value >>> 16) & 0xFF);
            val[2] = (byte) ((value >>> 8) & 0xFF);
            val[3] = (byte) ((value >>> 0) & 0xFF);
            return val;
        } else {
            throw new IllegalArgumentException("value exceeds limitation,Can't convert to unsigned short");
        }
    }

    /**
     * 将无符号的byte转成int
     * 
     * @param buffer
     *            要先把BIG_ENDIAN设置为true
     * @return int
     */
    public static int uShortFromBytes(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.BIG_ENDIAN) {
            throw new IllegalArgumentException("ByteOrder is not BIG_ENDIAN!");
        }
        byte[] val = new byte[2];
        buffer.get(val);
        // High byte first: bytes 01 02 give 256 + 2 = 258, and the result always falls in 0 to
        // 65535.
        int value = (val[0] & (0xFF)) << 8;
        value += (val[1] & (0xFF)) << 0;
        return value;
    }

    /**
     * 将无符号的short转成byte
     * 
     * @param value
     * @return byte
     */
    public static byte[] uShortToBytes(int value) {
        // Accepts 0 to 65535; 258 gives 01 02.
        if (0 <= value && value <= UNSIGNED_SHORT_MAX_VALUE) {
            byte[] val = new byte[2];
            val[0] = (byte) ((value >>> 8) & 0xFF);
            val[1] = (byte) ((value >>> 0) & 0xFF);
            return val;
        } else {
            throw new IllegalArgumentException("value exceeds limitation,Can't convert to unsigned short");
        }
    }

    /**
     * 将无符号的byte转成short
     * 
     * @param buffer
     *            要先把BIG_ENDIAN设置为true
     * @return short
     */
    public static short uCharFromByte(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.BIG_ENDIAN) {
            throw new IllegalArgumentException("ByteOrder is not BIG_ENDIAN!");
        }
        // Reads one byte and masks it, so 0xC8 gives 200 rather than -56.
        return (short) (buffer.get() & 0xff);
    }
}
