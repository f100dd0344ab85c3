package com.ibm.stun.utils;

/**
 * SHA-1 digester with an HMAC helper. One instance holds the running state, so calls on it must
 * not interleave.
 */
public class HmacSha1 {
	int H0, H1, H2, H3, H4;
	/**
	 * W is the current 64-byte block as 16 big-endian words, and count is the byte position within
	 * that block.
	 */
	int W[] = new int[16];
	int count = 0;
	long totalBytes = 0;

	// Return the length of the digest
	public int getLength() {
		return 20;
	}

	// Initialize the digester
	public void init() {
		H0 = 0x67452301;
		H1 = 0xEFCDAB89;
		H2 = 0x98BADCFE;
		H3 = 0x10325476;
		H4 = 0xC3D2E1F0;
		count = 0;
		totalBytes = 0;
	}

	// update the digest value with a byte
	public void update(byte b) {
		int index = count / 4;
		// Packing is big-endian: count 5 goes into W[1] at shift 16.
		int offset = 3 - count % 4;

		// Clear the old byte first, because computeDigest overwrites W in place.
		W[index] &= ~(0xff << (offset * 8));
		W[index] |= (b & 0xff) << (offset * 8);
		totalBytes++;
		count++;

		if (count == 64) {
			count = 0;
			computeDigest();
		}
	}

	// update the digest using all the bytes of the byte[]
	public void update(byte[] bytes) {
		for (byte b : bytes) {
			update(b);
		}
	}

	// update the digest using the data specified by the byte[]
	public void update(byte[] bytes, int offset, int length) {
		for (int i = 0; i < length; i++) {
			update(bytes[offset + i]);
		}
	}

	// digest computation
	private void computeDigest() {
		int i;
		int TEMP;
		int A, B, C, D, E;
		int K1 = 0x5a827999;
		int K2 = 0x6ed9eba1;
		int K3 = 0x8f1bbcdc;
		int K4 = 0xca62c1d6;

		A = H0;
		B = H1;
		C = H2;
		D = H3;
		E = H4;

		for (i = 0; i < 16; i++) {
			TEMP = shl(A, 5) + ((B & C) | ((~B) & D)) + E + W[i] + K1;
			E = D;
			D = C;
			C = shl(B, 30);
			B = A;
			A = TEMP;
		}

		for (; i < 20; i++) {
			int s = (i & 15);
			// The schedule is computed in place over a 16-word ring: slots s+13, s+8, s+2 and s
			// hold words i-3, i-8, i-14 and i-16.
			W[s] = shl((W[(s + 13) & 15] ^ W[(s + 8) & 15] ^ W[(s + 2) & 15] ^ W[s]), 1);
			TEMP = shl(A, 5) + ((B & C) | ((~B) & D)) + E + W[s] + K1;
			E = D;
			D = C;
			C = shl(B, 30);
			B = A;
			A = TEMP;
		}

		for (; i < 40; i++) {
			int s = (i & 15);
			W[s] = shl((W[(s + 13) & 15] ^ W[(s + 8) & 15] ^ W[(s + 2) & 15] ^ W[s]), 1);
			TEMP = shl(A, 5) + (B ^ C ^ D) + E + W[s] + K2;
			E = D;
			D = C;
			C = shl(B, 30);
			B = A;
			A = TEMP;
		}

		for (; i < 60; i++) {
			int s = (i & 15);
			W[s] = shl((W[(s + 13) & 15] ^ W[(s + 8) & 15] ^ W[(s + 2) & 15] ^ W[s]), 1);
			TEMP = shl(A, 5) + ((B & C) | (B & D) | (C & D)) + E + W[s] + K3;
			E = D;
			D = C;
			C = shl(B, 30);
			B = A;
			A = TEMP;
		}

		for (; i < 80; i++) {
			int s = (i & 15);
			W[s] = shl((W[(s + 13) & 15] ^ W[(s + 8) & 15] ^ W[(s + 2) & 15] ^ W[s]), 1);
			TEMP = shl(A, 5) + (B ^ C ^ D) + E + W[s] + K4;
			E = D;
			D = C;
			C = shl(B, 30);
			B = A;
			A = TEMP;
		}

		H0 += A;
		H1 += B;
		H2 += C;
		H3 += D;
		H4 += E;
	}

	// rotate a 32 bit word left by n bits
	private int shl(int w, int n) {
		return (w << n | (w >>> (32 - n)));
	}

	// finishes digest computation
	public byte[] finish() {
		// Capture the bit length before padding, since the padding updates also increment
		// totalBytes.
		long len = totalBytes * 8;

		update((byte)0x80);
		// Stop at 56 so the 8-byte length ends a block. If the 0x80 lands past 56, the zeros wrap
		// into one more block.
		while (count != 56) {
			update((byte)0);
		}

		update((byte)((len >>> 56) & 0xff));
		update((byte)((len >>> 48) & 0xff));
		update((byte)((len >>> 40) & 0xff));
		update((byte)((len >>> 32) & 0xff));

		update((byte)((len >>> 24) & 0xff));
		update((byte)((len >>> 16) & 0xff));
		update((byte)((len >>> 8) & 0xff));
		update((byte)(len & 0xff));

		// count is back at 0 here and the final block is digested. finish does not reset state, so
		// call init before reuse.
		byte[] res = new byte[20];
		res[0] = (byte)((H0 >> 24) & 0xff);
		res[1] = (byte)((H0 >> 16) & 0xff);
		res[2] = (byte)((H0 >> 8) & 0xff);
		res[3] = (byte)((H0 >> 0) & 0xff);

		res[4] =  (byte)((H1 >> 24) & 0xff);
		res[5] =  (byte)((H1 >> 16) & 0xff);
		res[6] =  (byte)((H1 >> 8) & 0xff);
		res[7] =  (byte)((H1 >> 0) & 0xff);

		res[8] =  (byte)((H2 >> 24) & 0xff);
		res[9] =  (byte)((H2 >> 16) & 0xff);
		res[10] = (byte)((H2 >> 8) & 0xff);
		res[11] = (byte)((H2 >> 0) & 0xff);

		res[12] = (byte)((H3 >> 24) & 0xff);
		res[13] = (byte)((H3 >> 16) & 0xff);
		res[14] = (byte)((H3 >> 8) & 0xff);
		res[15] = (byte)((H3 >> 0) & 0xff);

		res[16] = (byte)((H4 >> 24) & 0xff);
		res[17] = (byte)((H4 >> 16) & 0xff);
		res[18] = (byte)((H4 >> 8) & 0xff);
		res[19] = (byte)((H4 >> 0) & 0xff);

		return res;
	}

	/**
	 * Computes HMAC-SHA1 over length bytes of text from offset. It resets this instance's state,
	 * discarding any digest in progress.
	 */
	public byte[] calculateHmac(byte[] inKey, byte[] text, int offset, int length) {
		int ipad = 0x36; 
		int opad = 0x5C;
		byte[] key = new byte[64];

		if (inKey.length != 64) {
			if (inKey.length > 64) {
				// key length is grater the 64, perform a SHA-1
				init();
				update(inKey);
				byte[] hashedKey = finish();
				System.arraycopy(hashedKey, 0, key, 0, hashedKey.length);
				for (int i = hashedKey.length; i < 64; ++i) {
					key[i] = 0;
				}
			} else {
				// set the first key.len octets from inKey
				System.arraycopy(inKey, 0, key, 0, inKey.length);
				// pad key to 64 bytes
				for (int i = inKey.length; i < 64; ++i) {
					key[i] = 0;
				}
			}
		} else {
			// set the first key.len octets from inKey
			System.arraycopy(inKey, 0, key, 0, inKey.length);
		}

		// ipad = the byte 0x36 repeated 64 times
		for (int i = 0; i < key.length; ++i) {
			key[i] ^= ipad;
		}

		// compute the inner hash, H1=hash(key XOR ipad, text)
		init();
		update(key);
		update(text, offset, length);
		byte[] hashedKeyText = finish();

		// opad = the byte 0x5C repeated 64 times
		// undo the ipad, by XOR'ing key with ipad xor opad, i.e. 0x36 xor 0x5C
		for (int i = 0; i < key.length; ++i) {
			// 0x36 ^ 0x5C is 0x6A, so this turns key^ipad into key^opad without copying the key
			// again.
			key[i] ^= (ipad ^ opad);
		}

		// return the outer hash, SHA1(key XOR opad,SHA1(key XOR ipad,text));
		init();
		update(key);
		update(hashedKeyText);
		return finish();
	}
}
