package com.rennerex.library.udp;

/**
 * RC4 keystream generator. The key is built from up to 16 bytes of the
 * password followed by up to 16 bytes of the rndx pad; the first 768 output
 * bytes are discarded.
 */
public class Rndx
{
	private int rc4i, rc4j;
	private char rc4s[] = new char[256];

	public Rndx(byte key[], int key_length)
	{
		rc4_init(key, key_length);
	}

	public Rndx(byte password[], byte rndx[])
	{
		rc4_init(password, rndx);
	}

	private static final int PASSWORD_SIZE = 32;
	
	public void rc4_init(byte password[], byte rndx[])
	{
		byte key[] = new byte[PASSWORD_SIZE];
		// either part may be shorter than 16 bytes
		System.arraycopy(password, 0, key, 0,
				password.length > key.length / 2 ? key.length / 2 : password.length);
		System.arraycopy(rndx, 0, key, key.length / 2,
				rndx.length > key.length / 2 ? key.length / 2 : rndx.length);
		rc4_init(key, key.length);
	}
	
	public static Rndx makeRndx(byte password[], byte rndx[])
	{
		if(password == null || rndx == null)
		{
			return null;
		}
		return new Rndx(password, rndx);
	}

	public void rc4_init(byte key[], int key_length)
	{
		int t;
		for (int i = 0; i < 256; i++)
		{
			rc4s[i] = (char) i;
		}
		t = 0;
		for (int i = 0; i < 256; i++)
		{
			t = (key[i % key_length] + t + rc4s[i]) & 0xFF;
			char s = rc4s[i];
			rc4s[i] = rc4s[t];
			rc4s[t] = s;
		}
		rc4j = rc4i = 0;
		for (int i = 0; i < 3 * 256; i++)
		{
			rc4_output();
		}
	}

	private byte rc4_output()
	{
		char s, outbyte;

		rc4i = (rc4i + 1) & 0xFF;
		rc4j = (rc4j + rc4s[rc4i]) & 0xFF;

		s = rc4s[rc4j];
		rc4s[rc4j] = rc4s[rc4i];
		rc4s[rc4i] = s;
		outbyte = rc4s[(rc4s[rc4j] + s) & 0xFF];
		return (byte) outbyte;
	}

	@Deprecated
	public byte[] getEncoded(int length)
	{
		byte result[] = new byte[length];
		getEncoded(result, 0, length);
		return result;
	}

	public void getEncoded(byte data[], int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			data[offset + i] = rc4_output();
		}
	}

}
