package com.rennerex.library.udp;

/**
 * Holds together a byte array of commands and its sequence number.
 */
class RdmCommand
{
	public byte[] data;
	public byte seqNumber;

	public RdmCommand(byte[] data, byte seqNumber)
	{
		this.data = data;
		this.seqNumber = seqNumber;
	}

	public boolean seqEquals(byte seq)
	{
		return this.seqNumber == seq;
	}
}
