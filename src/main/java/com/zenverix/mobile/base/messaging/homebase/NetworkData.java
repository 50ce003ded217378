/*
 * Holds a byte-level XOR scrambling routine that rewrites an array in place.
 */
package com.zenverix.mobile.base.messaging.homebase;

class NetworkData
{
    /**
     * This code encrypts the message with a xor encryption. It uses the position in
     * the message along with the key and the previous byte of the input data as elements in the
     * key. The resulting byte then becomes the new key and the encryption carries over to the next byte in
     * the stream.
     *
     * @param input Data to be encrypted
     */
    @Deprecated
    public static void encryptDecrypt(byte[] input)
    {
        int dataSize = input.length;

        byte oldData = 's';
        byte oldKey = 0x11;

        // The key for each byte sums a constant, the index, the previous output byte and the
        // previous input byte. Run on its own output, the method swaps which of those two is
        // plaintext, but the sum is unchanged, so one call undoes the other. An empty array is
        // left as it is.
        for (int index = 0; index < dataSize; index++)
        {
            // newData keeps the input byte before it is overwritten, because the next step's key
            // needs it.
            byte newData = input[index];
            input[index] = (byte) (input[index] ^ (0x55 + index + oldKey + oldData));
            oldKey = input[index];
            oldData = newData;
        }
    }
}
