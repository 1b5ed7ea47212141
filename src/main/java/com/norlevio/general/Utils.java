/*
 * Converts between Java int, short and long values and byte arrays in either byte order, and
 * renders bytes as unsigned numbers for logs. Each method writes or reads fixed positions from the
 * given offset and checks only the array bounds Java itself checks, so the caller must supply
 * enough room.
 */
package com.norlevio.general;

/**
 * Byte order helpers. BigEndian puts the most significant byte first, LowEndian the least
 * significant byte first. The one-argument forms work at offset 0.
 */
public class Utils {

	private Utils(){
	}

	public static byte[] intToByteArray_BigEndian(int value){
		byte[] data = new byte[4];
		intToByteArray_BigEndian(value, data, 0);
		return data;
	}

	public static void intToByteArray_BigEndian(int value, byte[] data, int offset){
		for(int i = 0; i < 4; i++){
			// Shifts 24, 16, 8, then 0 bits: 0x01020304 gives 0x01, 0x02, 0x03, 0x04.
			data[offset + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	public static int byteArrayToInt_BigEndian(byte[] data){
		return byteArrayToInt_BigEndian(data, 0);
	}

	public static int byteArrayToInt_BigEndian(byte[] data, int offset){
		int value = 0;
		for(int i = 0; i < 4; i++){
			// Masking with 0xFF stops a negative byte from sign-extending: 0xFF would otherwise OR
			// in -1 and fill every higher bit.
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static int byteArrayToInt_LowEndian(byte[] data, int offset){
		int value = 0;
		// Walks from the highest address down, so the byte at offset + 3 ends up most significant.
		for(int i = 3; i >= 0; i--){
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static byte[] shortToByteArray_BigEndian(short value){
		byte[] data = new byte[2];
		shortToByteArray_BigEndian(value, data, 0);
		return data;
	}

	public static void shortToByteArray_BigEndian(short value, byte[] data, int offset){
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
	}

	public static short byteArrayToShort_BigEndian(byte[] data){
		return byteArrayToShort_BigEndian(data, 0);
	}

	public static short byteArrayToShort_BigEndian(byte[] data, int offset){
		// The cast back to short wraps, so 0xFF, 0xFF reads as -1.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static short byteArrayToShort_LowEndian(byte[] data, int offset){
		return (short) (((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
	}

	public static byte[] longToByteArray_LowEndian(long value){
		byte[] data = new byte[8];
		for(int i = 0; i < 8; i++){
			// The lowest byte goes to index 0.
			data[i] = (byte) (value >>> (8 * i));
		}
		return data;
	}

	public static long byteArrayToLong_LowEndian(byte[] data, int offset){
		long value = 0;
		for(int i = 7; i >= 0; i--){
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static String unsignedArrayToString(byte[] data){
		return unsignedArrayToString(data, 0, data.length);
	}

	public static String unsignedArrayToString(byte[] data, int offset, int length){
		return unsignedArrayToString(data, offset, length, 10);
	}

	public static String unsignedArrayToString(byte[] data, int offset, int length, int radix){
		StringBuilder sb = new StringBuilder("[");
		// Stops at the end of the array even when offset + length runs past it.
		for(int i = offset; i < offset + length && i < data.length; i++){
			if(i > offset){
				sb.append(", ");
			}
			// Each byte is printed as 0..255 in the given radix, never as a negative number.
			sb.append(Integer.toString(data[i] & 0xFF, radix));
		}
		return sb.append(']').toString();
	}
}
