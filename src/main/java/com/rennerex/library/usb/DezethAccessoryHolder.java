/*
 * Drives a USB accessory over a framed protocol in which each frame is the bytes 'D' and 'U', a
 * length byte, the payload and two trailer bytes. Entering CONNECTING starts a receive thread,
 * which appends to a shared buffer and parses frames in dataIn, and a send thread, which runs a
 * state machine: set serial parameters, ask for device info, set transmit mode, then stream DMX
 * frames in chunks sized by the space the device reports. Each received payload goes to
 * processPacketData on the receive thread, which records device info, switches the send thread's
 * state and wakes it. setDmx stages a frame that the send thread takes only between whole frames,
 * and setSendFile switches the same loop into a firmware transfer. When either thread ends, the
 * state becomes DISCONNECTED, which stops both threads and closes any open firmware file.
 */
package com.rennerex.library.usb;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.rennerex.library.InterfaceConfig;
import com.norlevio.android.driver.usb.accessory.AccessoryHolder;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;
import com.norlevio.general.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import wyvern.debug.DebugLog;

public class DezethAccessoryHolder extends AccessoryHolder implements Connectable {
  private ConnectionState state;
  private final ConnectionCallback callback;
  private SendThread sendthread;
  private ReceiveThread receivethread;
  private final InterfaceConfig config;
  private int prodfrmcode;
  private int readBufferSize;
  private int bootswver;
  private int bootswday;
  private int bootswmonth;
  private int bootswyear;
  /**
   * Shared buffer: the receive thread appends after readBufferSize and dataIn removes parsed
   * frames from the front. A fresh 16384-byte array is made on each connect.
   */
  private byte[] readbuffer;
  private short manufid;
  private int prodid;
  private int hwver;
  private int hwday;
  private int hwmonth;
  private int hwyear;
  private int appswver;
  private int appswyear;
  private int appswmonth;
  private int appswday;
  /**
   * The frame actually sent: index 0 is the start code, zeroed before each send, followed by up to
   * 512 channel bytes, of which dmxlen bytes go out.
   */
  private byte[] dmx = new byte[513];
  private byte[] tempdmx = new byte[dmx.length];
  private int dmxlen;
  private boolean appok;
  private boolean bootloader;
  /**
   * Length of the frame staged in tempdmx, or -1 when nothing new is waiting.
   */
  private int tempdmxlen;

  /**
   * Firmware file opened by setSendFile and read by the send thread; it is closed on completion or
   * on disconnect.
   */
  private FileInputStream in;
  private Context dialogContext;
  private Handler handler;
  /**
   * Firmware records still to send, taken from the file header and decremented by the send thread
   * each time a record is fully sent.
   */
  private int packetCount;

  /**
   * Starts DISCONNECTED; no threads run until init moves the state to CONNECTING.
   */
  public DezethAccessoryHolder(UsbManager manager, UsbAccessory accessory, ConnectionCallback callback, InterfaceConfig config) {
    super(manager, accessory);
    this.callback = callback;
    this.state = ConnectionState.DISCONNECTED;
    this.config = config;
  }

  /**
   * Leaves index 0 free for the start code, so dmx may hold at most 512 bytes or arraycopy throws;
   * 512 channels give tempdmxlen 513. It only stages the data, and the send thread copies it at
   * the next frame boundary.
   */
  public synchronized void setDmx(byte[] dmx) {
    System.arraycopy(dmx, 0, tempdmx, 1, dmx.length);
    tempdmxlen = dmx.length + 1;
  }

  /**
   * Copies the whole array, not just the staged length, then marks the stage empty so the same
   * data is not taken twice. If nothing was staged, dmx and dmxlen keep the previous frame, which
   * is sent again.
   */
  private synchronized void consumeTempDmx() {
    if (tempdmxlen > 0) {
      System.arraycopy(tempdmx, 0, dmx, 0, dmx.length);
      dmxlen = tempdmxlen;
      tempdmxlen = -1;
    }
  }

  /**
   * Bytes before a 'D','U' marker are dropped by shifting the marker to index 0, and i = -1
   * restarts the scan there after the loop increment. A complete frame needs 3 + len + 2 bytes:
   * with len 4 that is 9 bytes, the payload starts at offset 3 and the two trailer bytes are
   * skipped without being checked. An incomplete frame returns and waits for more bytes.
   */
  private void dataIn() {
    for (int i = 0; i < readBufferSize - 1; i++) {
      if (readbuffer[i] == 'D' && readbuffer[i + 1] == 'U') {
        System.arraycopy(readbuffer, i, readbuffer, 0, readBufferSize - i);
        readBufferSize -= i;
        i = -1;
        if (readBufferSize < 3) return;
        int len = readbuffer[2] & 255;
        if (readBufferSize >= 3 + len + 2) {
          if (sendthread != null)
            sendthread.processPacketData(readbuffer, 3, len);
          System.arraycopy(readbuffer, 3 + len + 2, readbuffer, 0, readBufferSize - (3 + len + 2));
          readBufferSize -= 3 + len + 2;
        } else return;
      }
    }

  }

  public void goApp() {
    if (sendthread != null)
      if (config.prodid == prodid)
        sendthread.setDstate(DeviceState.GO_APP);
  }

  /**
   * Moves the payload up by 3, writes the header in front and 'X','Y' after it, so packet needs
   * room for length + 5 bytes. With length 1 the result is 6 bytes: D, U, 1, command, X, Y. length
   * is stored as one byte and read back unsigned, so at most 255.
   */
  private static int wrapPacket(byte[] packet, int length) {
    int packetLength = length + 5;
    System.arraycopy(packet, 0, packet, 3, length);
    int start = 0;
    packet[start] = 'D';
    packet[++start] = 'U';
    packet[++start] = (byte) length;
    packet[length + ++start] = 'X';
    packet[length + ++start] = 'Y';
    return packetLength;
  }

  /**
   * Moves the payload to the front and returns its length, trusting the length byte without
   * checking the marker.
   */
  private static int unWrapPacket(byte[] packet) {
    int length = packet[2] & 255;
    System.arraycopy(packet, 3, packet, 0, length);
    return length;
  }

  @Override
  protected synchronized void init() {
    DebugLog.log("Holder init");
    // The check only logs; the state is set to CONNECTING either way, which builds and starts new
    // threads.
    if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED)
      DebugLog.log("init(): init called while already connected");
    setConnectionState(ConnectionState.CONNECTING);
  }

  @Override
  protected synchronized void destroy() {
    DebugLog.log("Holder destroy");
    setConnectionState(ConnectionState.DISCONNECTED);
  }

  private boolean setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
    // Eight raw bytes sent without D/U framing: the baud rate little-endian, then the four line
    // settings. For 500000 (0x0007A120) the first four bytes are 0x20, 0xA1, 0x07, 0x00. Returns
    // the result of write.
    byte[] writeusbdata = new byte[8];

    writeusbdata[0] = (byte) baud;                                          // Baudrate
    writeusbdata[1] = (byte) (baud >> 8);
    writeusbdata[2] = (byte) (baud >> 16);
    writeusbdata[3] = (byte) (baud >> 24);
    writeusbdata[4] = dataBits;                                             // Data bits
    writeusbdata[5] = stopBits;                                             // Stop bits
    writeusbdata[6] = parity;                                               // Parity
    writeusbdata[7] = flowControl;

    // Send Data
    return write(writeusbdata);
  }

  @Override
  public ConnectionState getConnectionState() {
    return state;
  }

  /**
   * Called by each thread as it exits, under the holder's lock.
   */
  private synchronized void threadDied() {
    setConnectionState(ConnectionState.DISCONNECTED);
  }

  /**
   * The callback runs after the switch for every state, including CONNECTED set by the send
   * thread. The thread close calls only clear flags and interrupt; they do not join.
   */
  private void setConnectionState(ConnectionState state) {
    this.state = state;

    switch (state) {
      case DISCONNECTED:
        if (receivethread != null)
          receivethread.close();
        // Neither thread is waited for: a read blocks until the device sends or goes away.
        if (sendthread != null)
          sendthread.close();
        // A firmware update in progress ends with the connection.
        if (in != null)
          try {
            in.close();
          } catch (IOException e) {
            DebugLog.log(e);
          }
        sendthread = null;
        receivethread = null;
        break;
      case CONNECTING:
        // The first frame sent covers the full 513 bytes of whatever dmx holds until setDmx stages
        // a new one.
        dmxlen = dmx.length;
        tempdmxlen = -1;
        readbuffer = new byte[16384];
        readBufferSize = 0;
        sendthread = new SendThread();
        sendthread.start();
        receivethread = new ReceiveThread();
        receivethread.start();
        break;

    }
    callback.connectionChanged(this, state);
  }

  public String getDeviceName() {
    // prodid comes from the last info answer and stays 0 until one arrives.
    switch (prodid) {
      case 0x6e:
        return "ANDROID - USB DMX/RDM INTERFACE";
      case 0x6f:
        return "ANDROID - DMX/RDM USB INTERFACE";
    }
    return "Usb device";
  }

  public String getBootSwVer() {
    // The high byte is the major number and the low byte the minor: 0x0203 gives "v.2.3".
    return String.format(Locale.getDefault(), "v.%d.%d", bootswver >>> 8, bootswver & 0xFF);
  }

  public String getAppSwVer() {
    return String.format(Locale.getDefault(), "v.%d.%d", appswver >>> 8, appswver & 0xFF);
  }

  /**
   * The 16-byte header holds an 8-character tag, a little-endian firmware code at offset 8 that
   * must equal the prodfrmcode from the last info answer, and a little-endian record count at
   * offset 12. Any earlier open file is closed and replaced. The Handler is bound to the calling
   * thread, where the completion dialog is later shown. The transfer starts only if a send thread
   * exists and the count is positive.
   */
  public void setSendFile(File file, Context context) throws IOException {
    byte[] buffer = new byte[512];
    FileInputStream in = new FileInputStream(file);
    try {
      in.read(buffer, 0, 16);
      String packedHDR = new String(buffer).substring(0, 8);
      int fileFrmCode = Utils.byteArrayToInt_LowEndian(buffer, 8);
      if (fileFrmCode != prodfrmcode || !packedHDR.equals("DezUSB10")) {
        in.close();
        throw new IOException("File is not valid, header doesn't match or prodfrmcode: " + fileFrmCode + " expected: " + prodfrmcode);
      }
      packetCount = Utils.byteArrayToInt_LowEndian(buffer, 12);
    } catch (IOException e) {
      DebugLog.log(e);
      try {
        in.close();
      } catch (IOException e1) {
        DebugLog.log(e1);
      }
      throw e;
    }

    if (this.in != null) {
      try {
        this.in.close();
      } catch (IOException e) {
        DebugLog.log(e);
      }
    }
    this.in = in;
    dialogContext = context;
    handler = new Handler();
    if (sendthread != null)
      if (packetCount > 0)
        sendthread.setDstate(DeviceState.START_FRM_UPDATE);
  }

  public boolean isBootloader() {
    return bootloader;
  }

  /**
   * Set from info answers on the receive thread; true when the device reports a zero mode byte.
   */
  public void setBootloader(boolean bootloader) {
    this.bootloader = bootloader;
  }

  public boolean isAppok() {
    return appok;
  }

  /**
   * Set from info answers on the receive thread from the first payload byte after the command.
   */
  public void setAppok(boolean appok) {
    DebugLog.log("SETAPPOK: " + appok);
    this.appok = appok;
  }


  //////////////////////// Internal thread classes

  private enum DeviceState {
    /**
     * GETINFO advances to SETTXMODE or GO_APP. GO_APP leads to APP_GETINFO, then SETTXMODE and
     * WRFIFO. START_FRM_UPDATE leads to WR_FRM and back to GETINFO.
     */
    UNCONFIGURED, GETINFO, SETTXMODE, WRFIFO, START_FRM_UPDATE, WR_FRM, GO_APP, APP_GETINFO
  }

  /**
   * Reads until the read call returns nothing or fails. running is checked only between reads, so
   * close takes effect after the next read returns.
   */
  private class ReceiveThread extends Thread implements Closeable {
    private volatile boolean running = false;

    @Override
    public void close() {
      running = false;
    }

    @Override
    public synchronized void start() {
      running = true;
      super.start();
    }

    public void run() {
      DebugLog.log("Read thread START");
      int read;
      while (running) {
        //noinspection SynchronizeOnThis
        synchronized (this) {
          // Appends after the bytes that are still unprocessed.
          read = read(DezethAccessoryHolder.this.readbuffer, DezethAccessoryHolder.this.readBufferSize, DezethAccessoryHolder.this.readbuffer.length - DezethAccessoryHolder.this.readBufferSize);
        }
        if (read <= 0) break;
        // Parsing runs on this thread, so processPacketData and everything it calls run here too.
        readBufferSize += read;
        dataIn();
      }
      threadDied();
      DebugLog.log("Read thread END");
    }
  }

  private class SendThread extends Thread implements Closeable {
    private volatile DeviceState dstate;
    /**
     * Device FIFO space from the last CMD_WR_FIFO answer. It starts at 0, so the first WRFIFO pass
     * sends a chunk with no data and then waits for the answer that reports the space.
     */
    private volatile int free;
    /**
     * Budget of bytes in flight. Each chunk spends its wrapped size, tosend + 8, and every
     * received packet restores it to 256.
     */
    private volatile int ftdifree;
    private volatile boolean running = false;

    /**
     * Not synchronized: run() holds this monitor when it calls threadDied, which needs the
     * holder's lock. The interrupt ends a wait for an answer.
     */
    @Override
    public void close() {
      running = false;
      interrupt();
    }

    @Override
    public synchronized void start() {
      dstate = DeviceState.UNCONFIGURED;
      free = 0;
      ftdifree = 256;
      running = true;
      super.start();
    }

    /**
     * The whole loop holds this thread's monitor except inside wait(). setDstate and setFree
     * from other threads block until the loop waits.
     */
    public synchronized void run() {
      DebugLog.log("Write thread START");
      byte[] packet = new byte[512];
      byte[] senddmx = new byte[dmx.length + 3];
      int remain = 0;
      int len;
      int totalsend = 0;
      int tosend;
      long filePacketRemain = 0, readlen;
      long waitTimeout;
      boolean answer;
      loop:
      while (running) {
        answer = false;
        waitTimeout = 1000;
        // When a state waits for an answer and none arrives within the timeout, the loop runs the
        // same step again, for example resending CMD_GET_INFO every second.
        switch (dstate) {
          case UNCONFIGURED:
            if (!setConfig(500000, (byte) 8, (byte) 2, (byte) 0, (byte) 1)) break loop;
            dstate = DeviceState.GETINFO;
            break;
          case GETINFO:
          case APP_GETINFO:
            answer = true;
            packet[0] = DUsbProtocol.CMD_GET_INFO;
            len = wrapPacket(packet, 1);
            if (!write(packet, 0, len)) break loop;
            DebugLog.log("Sent CMD_GET_INFO");
            break;
          case SETTXMODE:
            // This runs each time the state is entered, so the callback hears CONNECTED again on
            // every retry until the device answers CMD_TX_MODE.
            setConnectionState(ConnectionState.CONNECTED);
            DebugLog.log("Sent SETTXMODE");
            packet[0] = DUsbProtocol.CMD_TX_MODE;
            packet[1] = 50;
            packet[2] = 40;
            len = wrapPacket(packet, 3);
            if (!write(packet, 0, len)) break loop;
            answer = true;
            break;
          case WRFIFO:
            if (remain == 0) {
              consumeTempDmx();
              DUsbProtocol.FifoHeader(senddmx, 0, (byte) 0, 1, dmxlen);
              dmx[0] = 0;
              System.arraycopy(dmx, 0, senddmx, 3, dmxlen);
              remain = totalsend = 3 + dmxlen;
            }
            // A chunk carries at most 61 bytes and is limited by both free and the ftdifree
            // budget. With ample space a 513-byte frame (516 bytes with its header) goes out as
            // eight chunks of 61 and one of 28, and the next frame is staged only once remain
            // reaches 0.
            tosend = (byte) (remain > 61 ? 61 : remain);
            if (tosend > this.free) tosend = (byte) (this.free);
            if (tosend + 8 > this.ftdifree) tosend = Math.max(0, this.ftdifree - 8);
            answer = true;
            packet[0] = DUsbProtocol.CMD_WR_FIFO;
            packet[1] = (byte) tosend;
            // answer was just set to true, so this flag byte is always 1.
            packet[2] = (byte) (answer ? 1 : 0);
            System.arraycopy(senddmx, totalsend - remain, packet, 3, tosend);
            len = wrapPacket(packet, 3 + tosend);
            if (!write(packet, 0, len)) break loop;
            write(0xFF);
            this.free -= tosend;
            this.ftdifree -= (tosend + 8);
            remain -= tosend;
            break;
          case START_FRM_UPDATE:
            answer = true;
            packet[0] = DUsbProtocol.CMD_START_FRMWRUPD;
            packet[1] = 0;
            packet[2] = 0;
            packet[3] = 0;
            DebugLog.log("Out: (START_FRM_UPDATE) " + Utils.unsignedArrayToString(packet, 0, 4, 16));
            len = wrapPacket(packet, 4);
            if (!write(packet, 0, len)) break loop;
            break;
          case WR_FRM:
            answer = true;
            // The firmware body is a series of records, each a 4-byte little-endian length
            // followed by its data. A record longer than 253 bytes (what the one-byte frame length
            // leaves) is sent over several iterations. packetCount drops only when a record is finished.
            if (filePacketRemain == 0)
              try {
                in.read(packet, 0, 4);
                readlen = filePacketRemain = Utils.byteArrayToInt_LowEndian(packet, 0);
              } catch (IOException e) {
                DebugLog.log(e);
                readlen = filePacketRemain;
              }
            else
              readlen = filePacketRemain;
            packet[0] = DUsbProtocol.CMD_WR_FRM;
            try {
              // The cap keeps command, count and data within the 255 a one-byte length allows. A
              // 600-byte record goes out as 253, 253 and 94 bytes, and packetCount drops after the
              // third.
              int toRead = (int) Math.max(0, Math.min(readlen, 253));
              int read = in.read(packet, 2, toRead);
              // The file ended before its announced records: the transfer ends and info is asked again.
              if (read < 0) {
                filePacketRemain = 0;
                dstate = DeviceState.GETINFO;
                break;
              }
              packet[1] = (byte) read;
              filePacketRemain -= read;
              if (filePacketRemain == 0) {
                packetCount--;
              }
              len = wrapPacket(packet, read + 2);
              write(packet, 0, len);
            } catch (IOException e) {
              DebugLog.log(e);
            }
            break;
          case GO_APP:
            packet[0] = DUsbProtocol.CMD_GO_APP;
            answer = true;
            // This is the only step with the shorter timeout, and the state has already moved on,
            // so the next pass asks for info.
            waitTimeout = 500;
            len = wrapPacket(packet, 3);
            if (!write(packet, 0, len)) break loop;
            dstate = DeviceState.APP_GETINFO;
            DebugLog.log("Sent GO_APP");
            break;
          default:
            DebugLog.log("run(): UNKNOWN STATE " + dstate.name());
            break loop;
        }
        if (answer) {
          try {
            // An interrupt from close ends the wait early; the loop then sees running false and
            // exits.
            if (waitTimeout > 0)
              wait(waitTimeout);
            else
              wait();
          } catch (InterruptedException e) {
            DebugLog.log(e);
          }
        }
      }
      // One last info request is written after the loop before the thread reports its end.
      packet[0] = DUsbProtocol.CMD_GET_INFO;
      len = wrapPacket(packet, 1);
      write(packet, 0, len);
      DebugLog.log("Write thread END");
      threadDied();
    }

    public synchronized void setDstate(DeviceState dstate) {
      this.dstate = dstate;
      // Waking happens only while running, and blocks until the loop is inside wait.
      if (running) notify();
    }

    public synchronized void setFree(int free) {
      this.free = free;
      if (running) notify();
    }

    public synchronized void setFtdiFree(int free) {
      // No notify: this is called for every received packet, and only setDstate and setFree wake
      // the loop.
      this.ftdifree = free;
    }

    /**
     * Runs on the receive thread with offset pointing at the command byte.
     */
    public void processPacketData(byte[] packet, int offset, int length) {
      setFtdiFree(256);
      int start = offset;
      byte cmd = packet[offset++];
      switch (cmd) {
        case DUsbProtocol.CMD_TX_MODE:
          if (dstate == DeviceState.SETTXMODE) setDstate(DeviceState.WRFIFO);
          break;
        case DUsbProtocol.CMD_GET_INFO:
          // The info payload after the command reads: app flag, mode flag, manufacturer id (2
          // bytes, big-endian), product id, firmware code, hardware version and date, boot version
          // (2 bytes) and date, and, outside the bootloader, app version (2 bytes) and date.
          setAppok(packet[offset++] != 0);
          setBootloader(packet[offset++] == 0);
          manufid = Utils.byteArrayToShort_BigEndian(packet, offset);
          offset += 2;
          DebugLog.log("MANUFID: " + manufid);
          prodid = packet[offset++] & 0xFF;
          prodfrmcode = packet[offset++] & 0xFF;
          hwver = packet[offset++] & 0xFF;
          hwyear = packet[offset++] & 0xFF;
          hwmonth = packet[offset++] & 0xFF;
          hwday = packet[offset++] & 0xFF;
          bootswver = Utils.byteArrayToShort_BigEndian(packet, offset);
          offset += 2;
          bootswyear = packet[offset++] & 0xFF;
          bootswmonth = packet[offset++] & 0xFF;
          bootswday = packet[offset++] & 0xFF;
          if (!bootloader) {
            appswver = Utils.byteArrayToShort_BigEndian(packet, offset);
            offset += 2;
            appswyear = packet[offset++] & 0xFF;
            appswmonth = packet[offset++] & 0xFF;
            appswday = packet[offset++] & 0xFF;
          }
          DebugLog.log("Getinfo in: " + Utils.unsignedArrayToString(packet, start, length, 16));
          DebugLog.log("appok: " + appok + " booloader: " + bootloader);
          // State changes only when the product id matches the configuration. A device in the
          // bootloader with no valid app, or set to wait for the user, stays in GETINFO and keeps
          // being asked until goApp or setSendFile.
          if (config.prodid == prodid) {
            switch (dstate) {
              case APP_GETINFO:
                if (appok) {
                  if (!bootloader) setDstate(DeviceState.SETTXMODE);
                }
                break;
              case GETINFO:
                if (bootloader) {
                  if (appok && !config.waitForUserApp) {
                    DebugLog.log("going app mode");
                    setDstate(DeviceState.GO_APP);
                  }
                } else
                  setDstate(DeviceState.SETTXMODE);
                break;
            }
          }
          break;
        case DUsbProtocol.UCMD_ERROR:
          DebugLog.log(new RuntimeException("processPacketData(): UCMD_ERROR "));
          // Asking for info again leads, on a good answer, back through SETTXMODE to streaming.
          setDstate(DeviceState.APP_GETINFO);
          break;
        case DUsbProtocol.CMD_WR_FIFO:
        case DUsbProtocol.CMD_WR_FIFO2:
          if (dstate == DeviceState.WRFIFO) {
            // Free space is the little-endian 16-bit value right after the command.
            setFree(Utils.byteArrayToShort_LowEndian(packet, offset));
          }
          break;
        case DUsbProtocol.CMD_START_FRMWRUPD:
          if (dstate == DeviceState.START_FRM_UPDATE)
            setDstate(DeviceState.WR_FRM);
          break;
        case DUsbProtocol.CMD_WR_FRM:
          if (dstate == DeviceState.WR_FRM) { //TODO: success check
            if (packetCount == 0) {
              setDstate(DeviceState.GETINFO);
              try {
                in.close();
              } catch (IOException e) {
                DebugLog.log(e);
              }
              // The dialog runs on the handler's thread and clears dialogContext only after it has
              // used it. The file and handler fields are cleared here, on the receive thread.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  new AlertDialog.Builder(dialogContext)
                      .setTitle(getDeviceName())
                      .setMessage("Update done")
                      .setNegativeButton("Ok", null)
                      .show();
                  dialogContext = null;
                }
              });
              in = null;
              handler = null;
            } else setDstate(DeviceState.WR_FRM);
          }
          break;
        default:
          DebugLog.log(new RuntimeException("processPacketData(): UNKNOWN PACKET COMMAND: " + cmd));
          break;
      }
    }
  }

}
