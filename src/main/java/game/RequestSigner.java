/*
 * Builds the signed query string "paramName=nonce&l=param&s=checksum" from shared static state.
 * The nonce is 32 hex digits taken from seed, sessionId and requestCount. The checksum mixes the
 * nonce, the GID number found in paramName, and the request id. Callers must set paramName and the
 * counters before signing. The class also holds a separate 48-bit linear congruential random
 * generator.
 */
package game;

public final class RequestSigner {
	
	public static String paramName = null;
	
	public static long seed = 0;
	
	public static int sessionId = 0;
	
	public static int requestCount = 0;
	
	private static final String hexDigits = "0123456789abcdef";
	
	private static long state = System.currentTimeMillis();
	
	
	public static final String buildSignedQuery(int reqId, String param) {
		String nonce;
		nonce = buildNonce();
		String checksum;
		checksum = formatChecksum(reqId, computeChecksum(nonce));
		StringBuffer sb;
		sb = new StringBuffer();
		sb.append(paramName);
		sb.append("=");
		sb.append(nonce);	
		sb.append("&l=");
		sb.append(param);
		sb.append("&s=");
		sb.append(checksum);
		String query;
		query = sb.toString();
		return query;
	}
	
	/**
	 * Only digits 9 to 15 of the nonce survive the int cast, sitting above a zero low nibble. A
	 * zero result is replaced by the base constant, and the recurrence then runs GID times, so
	 * with no GID it returns j1 unchanged.
	 */
	private static int computeChecksum(String hex) {
		long bits;
		bits = 0L;
		int i1;
		i1 = 0;
		
		// each digit is or-ed in first and then shifted, so the last one is shifted too
		while (i1 < hex.length() && i1 < 16) {
			bits = (bits | (hexDigits.indexOf(hex.charAt(i1)) & 0x0F)) << 4;
			i1++;
		}
		int state2;
		state2 = (int) bits + 19760418;
		int j1;
		j1 = 0 == state2 ? 19760418 : state2;
		int k1;
		k1 = j1 * j1 * 3 + j1;
		int l1;
		l1 = j1 * j1 * 7 + j1;
		int count;
		count = parseGid(paramName);
		int state;
		state = j1;
		int r;
		r = 0;
		while (r < count) {
			state = k1 * state + l1;
			state = state >> 4;
			r++;
		}
		return state;
	}
	/**
	 * Reads the digits after "GID=" up to the next '&' or the end. Integer.parseInt throws if they
	 * are not a number.
	 */
	private static int parseGid(String url) {
		int i;
		i = 0;
		String key;
		key = "GID=";
		int start;
		start = url.indexOf(key);
		if (start < 0)
			return 0;
		int pos;
		pos = start + 4;
		int end;
		end = url.indexOf("&", pos);
		if (end < 0)
			end = url.length();
		return Integer.parseInt(url.substring(pos, end));
	}
	/**
	 * For value 0x01020304 the byte sum is 10 and the checksum byte is 246, so the result is "f6"
	 * followed by "1020304". Only the checksum byte is zero-padded.
	 */
	private static String formatChecksum(int reqId, int hash) {
		int value;
		value = reqId ^ hash;
		int sum;
		sum = value & 0xFF;
		sum += value >> 8 & 0xFF;
		sum += value >> 16 & 0xFF;
		sum += value >> 24 & 0xFF;
		// byte that brings the byte sum of value to zero modulo 256
		int checksum;
		checksum = 256 - (sum & 0xFF) & 0xFF;
		StringBuffer sb;
		sb = new StringBuffer();
		String key;
		key = Integer.toHexString(checksum);
		if (key.length() != 2)
			sb.append('0');
		sb.append(key);
		sb.append(Integer.toHexString(value));
		return sb.toString();
	}
	private static String buildNonce() {
		char[] buf;
		buf = new char[32];
		writeHex(buf, 0, 16, seed);
		writeHex(buf, 16, 8, sessionId);
		writeHex(buf, 24, 8, requestCount);
		return new String(buf);
	}
	/**
	 * Writes count nibbles, most significant first. An int argument contributes only its low
	 * count*4 bits.
	 */
	private static void writeHex(char[] buf, int offset, int count, long val) {
		int i;
		i = count - 1;
		int pos;
		pos = offset;
		while (i >= 0) {
			buf[pos++] = hexDigits
					.charAt((int) (val >>> 4 * i) & 0xF);
			i--;
		}
	}
	/**
	 * Uses the multiplier and increment of java.util.Random on a clock-seeded 48-bit state and
	 * returns the top power bits, so power 8 gives 0..255.
	 */
	public static final int nextRandom(int power) {
		state = state * 25214903917L + 11L & 0xffffffffffffL;
		int r;
		r = (int) (state >>> 48 - power);
		return r;
	}
}
