package com.rennerex.library;

/**
 * Interface configuration.
 */
public class InterfaceConfig {

	public boolean waitForUserApp = false;

	/** PID for Rennerex projects. */
	public static final short MID_DMX = 7;
    /** PID for Hungaro Flash projects. */
    public static final short MID_HF  = 8;
    /** PID for TSC projects. */
    public static final short MID_TSC = 9;
	/** PID for LedGen projects. */
	public static final short MID_LEG = 11;
    /** PID used by the Eurolite config. */
    public static final short MID_KLS = 16;

	/** Flag for continuous DMX sending. */
	private static final int DMX_PARAM_FLAG_KEEP_SENDING = 1 << 2;


	/** Config for Rennerex interface. */
	public static final InterfaceConfig RENNEREX = new InterfaceConfig("DEZETH".getBytes(), (byte)(3), MID_DMX, (byte)'n', true);
    /**
     * Config for Eurolite interface.
     */
    public static final InterfaceConfig EUROLITE = new InterfaceConfig("EUROLI".getBytes(), (byte)(1), MID_KLS, (byte)'n', false);

    /** Config for CER RGB interface. */
	public static final InterfaceConfig CERRGB = new InterfaceConfig("DEZETH".getBytes(), (byte)(1), MID_DMX, (byte)'n', true);

	/** Config for LedGen */
	public static final InterfaceConfig LEDGEN = new InterfaceConfig("DEZETH".getBytes(), (byte)(1), MID_LEG, (byte)'n', true);

    /** Config for TSC */
    public static final InterfaceConfig TSC = new InterfaceConfig("DEZETH".getBytes(), (byte)(1), MID_TSC, (byte)'o', true);

    /** Config for Hungaro Flash */
    public static final InterfaceConfig HUNGARO_FLASH = new InterfaceConfig("DEZETH".getBytes(), (byte)(1), MID_HF, (byte)'n', false);

	/**
	 * final stops reassignment only. The array contents can still be changed and are shared by
	 * every user of the preset.
	 */
	public final byte[] header;
	/**
	 * The presets are static shared instances, so changing this on one preset affects every
	 * library that uses it.
	 */
	public byte dmxParameter;
	public final short dmxMid;
	public final byte prodid;
    public final boolean specialSettingsEnabled;

	/**
	 * Private constructor, so only the presets above can exist.
	 */
	private InterfaceConfig(byte[] header, byte parameter, short dmxMid, byte prodid, boolean specialSettingsEnabled) {

		this.header = header;
		this.dmxParameter = parameter;
		this.dmxMid = dmxMid;
		this.prodid = prodid;
        this.specialSettingsEnabled = specialSettingsEnabled;
	}

	/**
	 * Sets or clears the continuous DMX sending flag.
	 * @param keepSending
	 */
	public void setContinuousDmx(boolean keepSending) {

		// Sets or clears only bit 2 (value 4). For example 3 becomes 7 when set and goes back to 3
		// when cleared.
		dmxParameter = (byte) (keepSending ? (dmxParameter | DMX_PARAM_FLAG_KEEP_SENDING)
				: (dmxParameter & ~DMX_PARAM_FLAG_KEEP_SENDING));
	}
}
