package com.rennerex.library.usb;

/**
 * Constants and helpers of the device USB protocol.
 */
final class DUsbProtocol {

    /**
     * Holds only constants and a static helper, so it is never instantiated.
     */
    private DUsbProtocol(){
    }
    
    /**
     * BREAK and BRKBRK have the same value, 0.
     */
    static final byte BREAK         = (byte)0;
    static final byte BRKBRK	    = (byte)0;	
    /**
     * NOSWA and TXF_NOTIFY have the same value, 0x20.
     */
    static final byte NOSWA	    = (byte)0x20;

    //GET_INFO
    static final byte CMD_GET_INFO  = (byte)3;
    
    /**
     * CMD_START_FRMWRUPD and CMD_TX_MODE2 both equal 4, so the value alone does not tell them
     * apart.
     */
    static final byte CMD_START_FRMWRUPD = (byte)4;

    // GET_INFO reply 
    // size:1, cmd:1 
    // infoveropts:1
    // board:1
    // infoserno:2
    // swMajor:1
    // swMinor:1
    // appmap:1
    // datecode:14
    // length max: 23
    // upload header: size: 29



    //CMD_TX_MODE2
    static final byte CMD_TX_MODE2  = (byte)4;
    
    //CMD_ERROR
    static final byte CMD_ERROR	    = (byte)20;	

    //CMD_WR_FRM
    static final byte CMD_WR_FRM    = (byte)5;
    
    // WR_FRM REPLY
    // size:1, cmd:1 
    // interface:1
    // address:1
    // errwrfrm:1
        //unused
        //nack:1
        //error:1
        //ovr:1
        //tck:1


    //CMD_GO_APP
    static final byte CMD_GO_APP    = (byte)0xfa;

	

    static final byte CMD_TX_MODE     = (byte)0x1;  // set Tx mode
    /*				    0 - TxUnknownMode
     *				    1 - TxDMX512a
     *				    2 - TxDMX512aSync (secondary opuput in sync)
     *				    3 - TxDMX412
     *				    4 - TxSliusb (also DI_USB mode)
     *				    5 - TxLmc (LMC simulator mode)
     *				    6 - TxSplitter
     *				    7 - TxSlave
     *				    8 - TxDI_ETH
     *				    9 - TxEthNode
     *				    10 - TxEthFront
     *
     *				    ins [1] request [0] format:
     *
     *                              size:1
     *				    Mode:1   (0 - Unknown, 1 - TxDMX512A, 2 - Tx DMX412 )
     *
     *                              reply = ins[1],rq[0],st:1 status: byte ( 0: unknown mode, 1: OK)
     */


    static final byte TXF_IDLE     = (byte)0x10;	 /* want to Send xoff */

    /**
     * TXF_NOBREAK, TXF_SWRX, TXF_NOTIFY and TXF_IDLE are single bits in the upper nibble, so
     * OR-ing them never overlaps.
     */
    static final byte TXF_NOBREAK  = (byte)0x80;

    /**
     * Same value as CMD_ERROR (0x14 == 20).
     */
    static final byte UCMD_ERROR  = (byte)0x14;	/* Packet received with error. */
    /*				    ins[1] request[0] format:
     *
     *				    size:1  cmd:1,  cstatus:1  error code 
     */


    static final byte CMD_WR_FIFO	  = (byte)0xa;      /* Transmit data from fifo tx */
    // command can be send to several addresses 
    // 0x1 ... 0xff
    /*				    ins[1] request[0]  pro every address
     *				    size:1 cmd:1,  addr:1,  length:3, numdmx:2  (fifo block follows)
     *
     *				    reply[0], ins[1]
     *				    size:1,   cmd:1, interface:1, address:1, error code:1 state:1
     *
     *				    format state
     *				    not_used:3  nack:1  error:1  overrun:1  tack:1
     */

    static final byte TXF_SWRX     = (byte)0x40;
    /* grant Rx token when fifo empty. */

    static final byte CMD_WR_FIFO2	  = (byte)0xc;	/* Version that generates fifo header */
    /*				    ins[1] request[0] rep[0]=FIFO_RXlabel format:
     *
     *				    size:1,  cmd:1,  addr:1,  req id:1 , {channel data:length}
     *
     *				    reply[0], ins[1]
     *				    size:1,   cmd:1, interface:1, address:1, error:1 state:1
     *
     *				    format state
     *				    not_used:3  nack:1  error:1  overrun:1  tack:1
     *
     */

    static final byte TXF_NOTIFY   = (byte)0x20;
    /* receipt notification. */


    // Writes the three byte fifo header at buf[i]
    public static void FifoHeader(byte[] buf, int i,byte token, int label,int fa){

	// Byte 0 is the token OR the high bits of label, byte 1 is the low 6 bits of label followed by
	// bits 9..8 of fa, and byte 2 is bits 7..0 of fa. Example: token 0x40, label 69, fa 0x123 give
	// 0x41, 0x15, 0x23. A label of 1024 or more reaches into the token bits.
	buf[0+i] = (byte)((token | (label >>> 6)));
	// An fa value wider than 10 bits spills into the label bits. The cast keeps only the low 8
	// bits.
	buf[1+i] = (byte)(((label << 2) | (fa >>> 8)));
	buf[2+i] = (byte)(fa);
    }


}
