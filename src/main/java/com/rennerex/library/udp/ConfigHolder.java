/*
 * Builds the byte message that configures a device: network mode, security mode, label, device
 * key, SSID, security key and DMX settings. A holder keeps these as public fields, and its
 * instance getConfigMessage passes them to the static builder, which callers can also use
 * directly. In soft-AP mode both force open security, and open security clears the key. For WPA
 * auto, the passphrase becomes a PBKDF2 key salted with the SSID.
 */
package com.rennerex.library.udp;

import com.rennerex.library.InterfaceConfig;
import com.norlevio.general.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class ConfigHolder {

    private static final byte CFIELD_DEVKEY   = 6;
    private static final byte CFIELD_SKEY     = 4;
    private static final byte CFIELD_END      = 0;
    private static final byte CFIELD_NMODE     = 1;
    private static final byte CFIELD_SMODE      = 2;
    private static final byte CFIELD_SSID       = 3;
    private static final byte CFIELD_DEVLAB     = 5;
    private static final byte CFIELD_COMMMODE    = 7;

    /**
     * Byte 8 is the first byte after the 6-byte header and the 2-byte message id.
     */
    public static final int SEQ_NUMBER_INDEX = 8;

    public byte mode;
    public byte security;
    public byte[] label, password, ssid;
    public String secKey;
    public boolean autoconnect;
    public InterfaceConfig config;

    public byte dmxIn;
    public byte merger;
    public byte dmxOut;

    public ConfigHolder(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, boolean autoconnect, String secKey) {
        this(config, mode, security, label, password, ssid, autoconnect, secKey, (byte) 0, (byte) 0, (byte) 0);
    }

    public ConfigHolder(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, boolean autoconnect, String secKey, byte dmxIn, byte merger, byte dmxOut) {
        this.config = config;
        this.mode = mode;
        this.security = security;
        this.label = label;
        this.password = password;
        this.ssid = ssid;
        this.autoconnect = autoconnect;
        this.secKey = secKey;

        // Soft-AP mode always runs open, so the security value passed in is overridden, and the
        // next check then empties the key.
        if (mode == DevicePreference.MODE_SOFTAP) {
            this.security = DevicePreference.SECURITY_OPEN;
        }

        if (this.security == DevicePreference.SECURITY_OPEN) {
            this.secKey = "";
        }

        this.dmxIn = dmxIn;
        this.merger = merger;
        this.dmxOut = dmxOut;
    }

    public byte[] getConfigMessage() {
        return getConfigMessage(config, mode, security, label, password, ssid, secKey, dmxIn, merger, dmxOut);
    }

    /**
     * Repeats the constructor's soft-AP and open-security rules, because callers can pass raw
     * values here without building a holder.
     */
    public static byte[] getConfigMessage(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, String secKey, byte dmxIn, byte merger, byte dmxOut) {
        if (mode == DevicePreference.MODE_SOFTAP) {
            security = DevicePreference.SECURITY_OPEN;
        }

        if (security == DevicePreference.SECURITY_OPEN) {
            secKey = "";
        }

        // 15 bytes cover the header, message id and fixed tags around the label, and 17 cover the
        // device key tag plus its 16-byte slot. Then come 2 for the SSID tags and the bytes for
        // the trailing fields.
        int size = label.length + 15 + 17 + 2 + ssid.length + 2 + 4 + 1;

        byte[] codedSecKey = {};

        switch (security) {
            case DevicePreference.SECURITY_WPAAUTO:
                // WPA2 with PBKDF2 password encryption
                try {
                    // HMAC-SHA1 with 4096 iterations, the SSID as salt and a 256-bit output gives
                    // a 32-byte key, the WPA2 pre-shared key derivation. On any caught failure,
                    // such as an empty SSID salt, the stack trace is printed and codedSecKey stays
                    // empty.
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                    KeySpec spec = new PBEKeySpec(secKey.toCharArray(),
                            ssid, 4096, 256);
                    codedSecKey = factory.generateSecret(spec).getEncoded();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Security key identifier and length
                size += codedSecKey.length + 2;
                break;
            default:
                break;
        }

        byte[] message = new byte[size];
        int i = 0;

        System.arraycopy(config.header, 0, message, i, 6);
        i += 6;

        System.arraycopy(Utils.shortToByteArray_BigEndian(
                DezethUDPDriver.MID_CONFIG2), 0, message, i, 2);
        i += 2;

        message[i++] = CFIELD_END;
        message[i++] = CFIELD_NMODE;
        message[i++] = mode;

        message[i++] = CFIELD_SMODE;
        message[i++] = security;

        message[i++] = CFIELD_DEVLAB;
        System.arraycopy(label, 0, message, i, label.length);

        i += label.length;
        message[i++] = CFIELD_END;
        message[i++] = CFIELD_DEVKEY;
        System.arraycopy(password, 0, message, i, password.length);

        // The device key always takes a 16-byte slot, and a shorter password leaves zero bytes
        // because new arrays start zero-filled.
        i += 16;
        message[i++] = CFIELD_SSID;
        System.arraycopy(ssid, 0, message, i, ssid.length);

        i += ssid.length;
        message[i++] = CFIELD_END;

        // Every non-open mode gets a tag and a length byte, but only WPA auto fills codedSecKey.
        // Other modes write length 0.
        if (security != DevicePreference.SECURITY_OPEN) {
            message[i++] = CFIELD_SKEY;
            message[i++] = (byte) codedSecKey.length;
            System.arraycopy(codedSecKey, 0, message, i, codedSecKey.length);

            i += codedSecKey.length;
        }

        // The DMX bytes go out as in, out, merger, which differs from the in, merger, out
        // parameter order.
        message[i++] = CFIELD_COMMMODE;
        message[i++] = dmxIn;
        message[i++] = dmxOut;
        message[i++] = merger;
        message[i++] = CFIELD_END;

        return message;
    }
}
