package galmelin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  Decoder BASE64 (RFC 1521).  Called statically.
 */
class Base64Decoder {
    /**
     *  Convert a BASE64 code byte into its symbol number
     *
     *  @return Value 0 to 63 dependent on symbol in BASE64 alphabet,
     *          with its 6 bits mirror flipped.
     */
    private static int decode(byte b) throws IOException {
        // Values come out bit-mirrored because buildQuantum packs the first symbol into the low
        // bits. For example, 'B' is 1 and becomes 32.
        return flip(lookup(b),6);
    }

    private static int lookup(byte b) throws IOException {
        if (b >= 'A' && b <= 'Z') {
            return b-'A';
        } else if (b >= 'a' && b <= 'z') {
            return b-'a'+26;
        } else if (b >= '0' && b <= '9') {
            return b-'0'+52;
        } else if (b == '+') {
            return 62;
        } else if (b == '/') {
            return 63;
        } else {
            throw new IOException("Bad character in BASE64 stream");
        }
    }

    private static boolean isPad(byte b) {
        if (b == '=') return true;
        return false;
    }

    /*
     *  Mirror flip order of bits along bottom 'l' bits of 'b'
     */
    static int flip(int b,int l) {
        int out=0;
        for (int i=0;i<l;i++) {
            if ((b & (1<<i))!=0) out |= 1<<(l-1-i);
        }
        return out;
    }

    /**
     *  Build up into a quantum 
     *  @param m0 Values of the bytes, computed via decode
     */
    private static long buildQuantum(long m0,long m1,long m2,long m3) {
        // m0 takes bits 0-5 and m3 takes bits 18-23, giving 24 bits, which is three bytes.
        return m0 | m1 << 6 | m2<<12 | m3<<18;
    }

    /**
     *  Write out a byte quantum (up to 3 bytes), based on number calculated by 
     *  {@link #buildQuantum}
     *
     *  @param quantum The quantum to write
     *  
     *  @param l The 'length' of the quantum in bytes.
     */
    private static void writeQuantum(OutputStream out,long quantum,int l) 
        throws IOException {
        // Each byte is mirrored back to normal order. The low byte came from the first symbols, so
        // it is written first.
        int b0 = flip((int)(quantum  & 0xffL),8);
        int b1 = flip((int)((quantum & 0xff00L)>>8),8);
        int b2 = flip((int)((quantum & 0xff0000L)>>16),8);
        out.write(b0);
        if (l > 1) out.write(b1);
        if (l > 2) out.write(b2);
    } 

    /**
     *  Takes a BASE64 encoded string and decodes it to produce a binary string
     */
    public static String decode(String message) throws IOException {
        // Input must be whole groups of four characters with no whitespace. An empty string fails
        // on the bytes[i] index, and any character outside the alphabet or '=' throws IOException.
        byte [] bytes = message.getBytes();
        int i;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // all but the last group of four characters carry three full bytes
        for (i=0;i<bytes.length-4;i+=4) {
            long m0 = decode(bytes[i]);
            long m1 = decode(bytes[i+1]);
            long m2 = decode(bytes[i+2]);
            long m3 = decode(bytes[i+3]);
            writeQuantum(baos,buildQuantum(m0,m1,m2,m3),3);
        }
        long m0 = decode(bytes[i]);
        long m1 = decode(bytes[i+1]);
        int no_bytes = 3;
        long m2,m3;
        // "xx==" yields one byte and "xxx=" yields two. Once the third character is a pad, a
        // fourth pad cannot raise the count.
        if (isPad(bytes[i+2])) {
            m2 = 0;
            no_bytes = 1;
        } else {
            m2 = decode(bytes[i+2]);
        }
        if (isPad(bytes[i+3])) {
            m3 = 0;
            if (no_bytes > 1) no_bytes = 2;
        } else {
            m3 = decode(bytes[i+3]);
        }
        writeQuantum(baos,buildQuantum(m0,m1,m2,m3),no_bytes);
        // Bytes are turned into a String with the platform default charset.
        return new String(baos.toByteArray());
    }
}
