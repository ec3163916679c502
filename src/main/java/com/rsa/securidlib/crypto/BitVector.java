/*
 * Holds a fixed number of bits indexed from 0 and converts to and from byte arrays. Bit 0 maps to
 * the top bit (weight 128) of the first byte, and later bits fill each byte downward before moving
 * to the next byte.
 */
package com.rsa.securidlib.crypto;

public class BitVector {
    private boolean[] bits;
    private int      size;
    private boolean cleared = false;
    
    /**
     * Defaults to 128 bits.
     */
    public BitVector() {
        size = 128;
        bits = new boolean[size];
        clear();
    }
    
    public BitVector(int newSize) {
        size = newSize;
        bits = new boolean[size];
        clear();
    }
    
    public boolean get(int i) {
        return bits[i];
    }
    
    public void clear() {
        for(int i=0;i<size;i++) {
            bits[i] = false;
        }
    }
    
    public void set(int i) {
        bits[i] = true;
    }
        
    /**
     * Packs length bits, starting at startIdx and most significant first, into ceil(length/8)
     * bytes. For example, bits 1,0,1 with length 3 give one byte 0xA0 (128+32), and the unused low
     * bits stay 0. Adding 128 to a byte wraps to -128, which is the same bit pattern.
     */
    public byte[] toBytes(int startIdx, int length) {
        int lenBytes = length/8;
        if((length%8)>0) {
            lenBytes++;
        }
        byte[] out = new byte[ lenBytes ];
        
        int idx = 0;
        int bit = 128;
        
        int i = startIdx;
        while(length>0 && i<=size) {
            if(bit==0) {
                idx++;
                bit = 128;
            }
            if(bits[i]) {
                out[idx] += bit;
            }
            bit = bit / 2;
            i++;
            length--;
        }
        
        return out;
    }
    
    /**
     * Reads bitLen bits from in, starting with the top bit of in[0], so in must hold at least
     * ceil(bitLen/8) bytes. From 0xA0 with bitLen 3, bits 0 and 2 are set.
     */
    public static BitVector fromBytes(byte[] in, int bitLen) {
        BitVector bv = new BitVector(bitLen);
        
        int data           = in[0];
        // Shifts a negative byte into the range 0 to 255 so the comparisons against bit weights
        // work.
        if(data < 0) {
            data += 256;
        }
        int bit            = 128;
        int bytePos        = 0;
        
        for(int i=0;i<bitLen;i++) {
            if(data>=bit) {                
                bv.set(i);
                data = data - bit;
            }
            
            bit = bit/2;
            
            // move on to the next byte only while bits remain to be read
            if(bit==0 && i+1<bitLen) {
                bit = 128;
                bytePos++;
                data = in[ bytePos ];
                if(data < 0) {
                    data += 256;
                }
            }
        }

        return bv;
    }
    
    @Override
    public String toString() {
        // Puts the size first and a space before each group of four bits, so 8 bits read "8:  1010
        // 0000".
        String str = size + ": ";

        for(int i=0;i<size;i++) {
            if( (i%4)==0 ) {
                str = str + " ";
            }
            str = str + (get(i)?"1":"0");
        }
        
        return str;
    }
}
