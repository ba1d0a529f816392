package dk.ralvenex.util;

import java.util.BitSet;

/**
 * Helper functions for the BitSet class providing extra conversion functions
 * as well as a toggle bit function.
 */
public class BitSetHelper{

    /**
     * Toggels the <code>bitNumber</code> bit in <code>bs</code>.
     *
     * @param bs <code>BitSet</code> to modify
     * @param bitNumber bitnumber to toggle
     * @return the altered <code>BitSet</code>
     */
    public static BitSet toggleBit(BitSet bs, int bitNumber){
        // The BitSet is changed in place and the same instance is returned.
        if (bs.get(bitNumber))
            bs.clear(bitNumber);
        else
            bs.set(bitNumber);
        return bs;
        }

    /**
     * Converts BitSet to a number by little endian mapping and
     * return the outcome as a Java byte. Bits beyond the width of a byte
     * are shifted out.
     *
     * @param bs the <code>BitSet</code> to convert to
     * @return a Java <code>byte</code> representation of the <code>bs</code>
     */
    public static byte toByte(BitSet bs) throws IllegalArgumentException {
        byte returnByte = 0;
        byte orPattern = 1;

        // Only bits below bs.length(), the highest set bit plus one, are visited; bits above it
        // stay 0 from the initial value.
        for(int bitCount = 0 ; bitCount < bs.length() ; bitCount++){
            if (bs.get(bitCount)){
                returnByte |= orPattern;
            }
            else{
                returnByte &= ~orPattern;
            }
            // After bit 7, 0x80 shifted and cast back to byte becomes 0, so bits 8 and up have no
            // effect on the result.
            orPattern = (byte) (orPattern << 1);
        }
        return returnByte;
    }

    /**
     * Converts BitSet to a number by little endian mapping and
     * return the outcome as a Java short. Bits beyond the width of a short
     * are shifted out.
     *
     * @param bs the <code>BitSet</code> to convert to
     * @return a Java <code>short</code> representation of the <code>bs</code>
     */
    public static short toShort(BitSet bs) throws IllegalArgumentException {
        short returnShort = 0;
        short orPattern = 1;

        for(int bitCount = 0 ; bitCount < bs.length() ; bitCount++){
            if (bs.get(bitCount)){
                returnShort |= orPattern;
            }
            else{
                returnShort &= ~orPattern;
            }
            // As with bytes, the pattern becomes 0 after bit 15, so higher bits are dropped.
            orPattern = (short) (orPattern << 1);
        }
        return returnShort;
    }

    /**
     * Converts BitSet to a number by little endian mapping and
     * return the outcome as a Java int. Bits beyond the width of an int
     * are shifted out.
     *
     * @param bs the <code>BitSet</code> to convert to
     * @return a Java <code>int</code> representation of the <code>bs</code>
     */
    public static int toInt(BitSet bs) throws IllegalArgumentException {
        int returnInt = 0;
        int orPattern = 1;

        for(int bitCount = 0 ; bitCount < bs.length() ; bitCount++){
            if (bs.get(bitCount)){
                returnInt |= orPattern;
            }
            else{
                returnInt &= ~orPattern;
            }
            // After bit 31 the pattern shifts to 0, so higher bits are dropped.
            orPattern = (orPattern << 1);
        }
        return returnInt;
    }

    /**
     * Creates a BitSet object from <code>bytes</code> without trying to read
     * it as a number.
     *
     * @param bytes to be mapped
     * @return a <code>BitSet</code> representing <code>bytes</code>
     */
    public static BitSet getBitSet(byte[] bytes){
        BitSet bs = new BitSet(8*bytes.length);
        BitSet tmpBs;

        for(int elementCount = 0 ; elementCount < bytes.length ; elementCount++){
            // The last array element maps to bits 0-7, so the array is read big-endian: {0x01,
            // 0x00} sets bit 8.
            tmpBs = getBitSet(bytes[bytes.length-1-elementCount]);
            for(int bitCount = 0 ; bitCount < 8 ; bitCount++){
                if(tmpBs.get(bitCount))
                    bs.set(8*elementCount + bitCount);
                else
                    bs.clear(8*elementCount + bitCount);

            }
        }

        return bs;
    }

    /**
     * Creates a BitSet object from <code>aByte</code> by little endian mapping
     * and converting it to a number.
     *
     * @param aByte byte to be mapped from
     * @return a <code>BitSet</code> representing <code>aByte</code>
     */
    public static BitSet getBitSet(byte aByte){
        BitSet bs = new BitSet(8);
        short andPattern = 1;

        for(int bitCount = 0 ; bitCount < 8 ; bitCount++){
            // aByte is sign-extended to int, but the pattern covers only one bit at a time within
            // the low 8, so a negative byte maps to its own 8 bits.
            if((andPattern & aByte) == andPattern)
                bs.set(bitCount);
            else
                bs.clear(bitCount);
            andPattern = (short) (andPattern << 1);
        }

        return bs;
    }

    /**
     * Creates a BitSet object from <code>aShort</code> by little endian
     * mapping and converting it to a number.
     *
     * @param aShort short to be mapped from
     * @return a <code>BitSet</code> representing <code>aShort</code>
     */
    public static BitSet getBitSet(short aShort){
        BitSet bs = new BitSet(16);
        short andPattern = 1;

        for(int bitCount = 0 ; bitCount < 16 ; bitCount++){
            if((andPattern & aShort) == andPattern)
                bs.set(bitCount);
            else
                bs.clear(bitCount);
            andPattern = (short) (andPattern << 1);
        }

        return bs;
    }

    /**
     * Creates a BitSet object from <code>anInt</code> by little endian
     * mapping and converting it to a number.
     *
     * @param anInt int to be mapped from
     * @return a <code>BitSet</code> representing <code>anInt</code>
     */
    public static BitSet getBitSet(int anInt){
         BitSet bs = new BitSet(32);
         int andPattern = 1;

         for(int bitCount = 0 ; bitCount < 32 ; bitCount++){
             if((andPattern & anInt) == andPattern)
                 bs.set(bitCount);
             else
                 bs.clear(bitCount);
             // At bitCount 31 the pattern is 0x80000000, which picks up the sign bit.
             andPattern = andPattern << 1;
         }

         return bs;
    }

    public static byte[] bitSetToByteArray(BitSet bs, byte setValue,
                                           byte clearValue, int length){
        byte[] byteArray = new byte[length];
        // Array index i mirrors bit i. Bits at or beyond length are ignored, and unset bits give
        // clearValue.
        for(int i = 0; i < length; i++){
            if(bs.get(i))
                byteArray[i] = setValue;
            else
                byteArray[i] = clearValue;
        }
        return byteArray;
    }

    public static BitSet byteArrayToBitSet(byte[] value, byte toBeSet){
        return byteArrayToBitSet(value, toBeSet, 0, value.length);
    }

    public static BitSet byteArrayToBitSet(byte[] value, byte toBeSet,
                                    int offset, int length){
        BitSet bs = new BitSet();
        for(int i = 0; i < length; i++){
            // A bit is set only on an exact match with toBeSet; every other value leaves it clear.
            if(value[offset+i] == toBeSet)
                bs.set(i);
        }
        return bs;
    }

}
