package galmelin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  Encoder BASE64 (RFC 1521).  Called statically.
 */
class Base64Encoder {
    private static final int pad_char = '=';
    /**
     *  Converts 6 bits of a byte into its BASE64 character
     *
     *  @param b Number in range 0 to 2<sup>6</sup>-1
     */
    private static int encode(byte b) throws IOException {
        // The value is mirrored before lookup because the quantum holds each byte's bits in
        // reverse order.
        return lookup((byte)flip(b,6));
    }

    private static int lookup(byte b) throws IOException {
        if (b >= 0 && b < 26) {         // ABCD etc
            return b+'A';
        } else if (b >= 26 && b < 52) { // abcd etc
            return b-26+'a';
        } else if (b >= 52 && b < 62) { // 0123 etc
            return b-52+'0';
        } else if (b == 62) {           // +
            return '+';
        } else if (b == 63) {           // /
            return '/';
        } else {
            throw new IOException("internal error: attempt to code value > 63");
        }
    }
    
    /*
     *  Mirror flip order of bits along bottom 'l' bits of 'b'
     */
    static long flip(long b,int l) {
        long out=0;
        for (int i=0;i<l;i++) {
            if ((b & (1<<i))!=0) out |= 1<<(l-1-i);
        }
        return out;
    }

    /**
     *  Takes a message and BASE64 encodes it.
     */
    public static String encode(String message) throws IOException {
        byte [] bytes = message.getBytes();
        int i;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (i=0;i<=bytes.length-3;i+=3) {
            // Each byte is mirrored and packed low-first, so bits 0-5 hold the first byte's top
            // six bits, reversed. For "Man", 'M' is 0x4D, which flips to 0xB2; its low six bits
            // give 50, which flips to 19, i.e. 'T'.
            long quantum=flip(bytes[i],8) | flip(bytes[i+1],8)<<8 | flip(bytes[i+2],8)<<16;

            // pick out and encode bits 0-5
            baos.write(encode((byte)(quantum&0x3fL)));
            baos.write(encode((byte)((quantum & 0xfc0L)>>6)));
            baos.write(encode((byte)((quantum & 0x3f000L)>>12)));
            baos.write(encode((byte)((quantum & 0xfc0000L)>>18)));
        }
        // A length that is a multiple of three needs no padding. Empty input returns an empty
        // string.
        if (i == bytes.length) return new String(baos.toByteArray());
        // One or two bytes are left over here. A missing second byte counts as zero.
        long quantum = flip(bytes[i],8) | (i+1<bytes.length ?flip(bytes[i+1],8):0)<<8;

        baos.write(encode((byte)(quantum&0x3fL)));
        baos.write(encode((byte)((quantum & 0xfc0L)>>6)));
        // One leftover byte gives two characters plus "==". Two leftover bytes give three
        // characters plus "=".
        if (i+1 < bytes.length) {
            baos.write(encode((byte)((quantum & 0x3f000L)>>12)));
        } else {
            baos.write(pad_char);
        }
            // second padding constantly
        baos.write(pad_char);
        return new String(baos.toByteArray());
    }
}
