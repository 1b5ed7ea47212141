/*
 * Holds one scene of five values, with copy constructors and conversion to and from bytes; the
 * null-copy constructor leaves zeros.
 */
package com.rennerex.tsc;

import java.io.Serializable;

public class cScene implements Serializable{

	private static final long serialVersionUID = -1660115050431035068L;
	
	public static final int SCENE_BYTE_LENGTH = 5;

	public cScene(){}
	
	public cScene(cScene scene)
	{
		if(scene!=null){
			System.arraycopy(scene.data, 0, this.data, 0 , SCENE_BYTE_LENGTH);
		}		
	}
	
	public cScene(int[] data)
	{
		System.arraycopy(data, 0, this.data, 0 , SCENE_BYTE_LENGTH);
	}
	
	public void setData(int[] data)
	{
		System.arraycopy(data, 0, this.data, 0, SCENE_BYTE_LENGTH);
	}
	public void setDataAtIndex(int index, int value)
	{
		this.data[index] = value;
	}
	
	public int[] data = new int[SCENE_BYTE_LENGTH];
	
	/**
	 * Keeps the low 8 bits of each value, so 300 becomes 44.
	 */
	public byte[] toByteArray()
	{
		byte[] res = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			res[i] = (byte) (data[i]&0xFF);
		}
		return res; 
	}
	
	public void dataFromByteArray(byte[] arr)
	{
		// Masking maps byte -1 back to 255; arrays longer than five throw.
		for (int i = 0; i < arr.length; i++) {
			data[i] = arr[i]&0xff;
		}
	}
}
