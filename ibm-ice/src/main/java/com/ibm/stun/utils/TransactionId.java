package com.ibm.stun.utils;

import java.util.Arrays;

/** 
 * A TransactionId is used to uniquely identify a transaction.
 * <p>
 * This class wraps around the transaction ID as read from a message.
 */

public class TransactionId
{
    /**
     * Keeps the given array without copying it. Changing the array later changes equals and
     * hashCode, so an id used as a hash key would no longer be found.
     */
    public TransactionId(byte[] tId)
    {
        _tId = tId;

    }

    /**
     * Based on the byte contents, in step with equals: ids with equal bytes are equal and hash
     * alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(_tId);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TransactionId other = (TransactionId) obj;
        if (!Arrays.equals(_tId, other._tId))
            return false;
        return true;
    }

    // We store the raw bytes of TransactionId for convenience.
    byte[] _tId;
    
    static int i = 0;

    /**
     * Generates a random 12-byte transaction ID.
     *
     * @return a random transaction ID.
     */
    public static synchronized byte[] generateTransactionId()
    {
        // 12 bytes is the size of the STUN transaction ID field.
        return SecurityUtils.generateRandom(12);
    }

    public String toString() {
        return Arrays.toString(_tId);
        
    }

}
