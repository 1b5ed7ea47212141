/*
 * Holds one lighting zone's settings (name, id, start address, fixture type, master level) and a
 * list of up to six programs, each a list of up to ten five-value scenes that it fades through on
 * the zone's main-thread Handler. Starting a program first stops the zone's current
 * runningProgram, then posts a tick every 50 ms that blends from the last output toward the
 * current scene, scales by the master level and, unless manual is set, writes the shared outPut
 * array to the attached color and channel views. Handler, views and tick runnables are transient,
 * so after deserialization load() must run before any program is started.
 */
package com.rennerex.tsc;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Zone implements Serializable{

	/**
	 * Inner class, so each program uses its zone's handler, outPut buffer, masterPercent, manual
	 * flag, views and runningProgram slot.
	 */
	public class cProgram implements Serializable{
		
		private static final long serialVersionUID = -4169813002340969170L;
		public static final int MAX_SCENE_COUNT = 10;
		/**
		 * Tick length in ms; each tick adds it to time, so with speed and wait at 1000 a full
		 * scene step takes 2000 ms, or 40 ticks.
		 */
		public static final int THREAD_TIME = 50;
				
		public int speed = 1000;
		public int wait = 1000;
		private transient int time = 0;
		private transient boolean running = false;
		/**
		 * Target values of the scene being faded to; arraycopy on each scene change refills this
		 * array in place.
		 */
		private int[] dest;
		/**
		 * Values the current fade starts from, read back from the color view.
		 */
		private int[] lastOut;
		public transient TextView text;
		public Zone parent = Zone.this;
		
		private String name = "PROGRAM";
		/**
		 * Partner programs started along with this one; createSync and removeSync keep the links
		 * two-way.
		 */
		public ArrayList<cProgram> sync;	
		private ArrayList<int[]> scenes = new ArrayList<int[]>(MAX_SCENE_COUNT);
		private transient int currentScene = 0;
		
		/**
		 * Reschedules itself before doing the tick's work; stop() removes the pending post and
		 * clears running, which ends the chain.
		 */
		private transient Runnable runMethod = new Runnable() {
			public void run() {
				if(running){
					mHandler.postAtTime(this, SystemClock.uptimeMillis() + THREAD_TIME);
					time+=THREAD_TIME;
					calculateCurrentOut();
				}				
			}
		};
		
		public cProgram(String name)
		{
			// Every program starts with one all-zero scene, so index 0 is valid when start() reads
			// it.
			addScene(new int[MAX_SCENE_LENGTH]);
			this.name=name;
			sync = new ArrayList<Zone.cProgram>();
		}
		
		public boolean isRunning(){
			return running;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
			if(text!=null){
				text.setText(name);
			}
		}
		public int getZoneId()
		{
			return id;
		}
				
		
		/**
		 * There is no duplicate check: linking the same pair twice lists each twice, and one
		 * removeSync call then drops only one entry per side.
		 */
		public void createSync(cProgram p)
		{
			sync.add(p);
			p.sync.add(this);
		}
		public void removeSync(cProgram p)
		{
			if(p!=null){
				sync.remove(p);
				p.sync.remove(this);
			}
			
		}
		
		public boolean canAdd()
		{
			return scenes.size() < MAX_SCENE_COUNT;
		}
		
		public int[] getScene(int index)
		{
			return scenes.get(index);
		}
		public void setScene(int index, int[] data)
		{
			scenes.set(index, data);
		}
		
		public boolean addScene(int[] arr)
		{
			if(canAdd())
			{
				scenes.add(arr);
				return true;
			}
			return false;
		}
		
		public void removeScene(int index)
		{
			scenes.remove(index);
		}
		
		public void insertScene(int index,int[] arr)
		{
			// When ten scenes already exist the insert is silently skipped.
			if(canAdd())
			{
				scenes.add(index,arr);
			}
		}
		
		public void swapScenes(int fromIndex, int toIndex){
			// Any out-of-range index makes the swap a no-op.
			if(!(fromIndex>-1 && toIndex>-1 && fromIndex<scenes.size() && toIndex < scenes.size())){
				return;
			}
			int[] swapped = scenes.get(fromIndex);
			scenes.set(fromIndex, scenes.get(toIndex));
			scenes.set(toIndex, swapped);
			
		}
		
		public int[] getCurrentScene()
		{
			return scenes.get(currentScene);
		}
						

		/**
		 * Stopping the previous program zeroes the views, so lastOut is all zeros in that case;
		 * with nothing running the fade starts from whatever the color view shows.
		 */
		public void start()
		{
			if(runningProgram!=null){
				runningProgram.stop();
			}
			runningProgram = this;
			running=true;
			time = 0;
			currentScene = 0;
			
			lastOut = color.getColorArray();
			dest = Arrays.copyOf(scenes.get(currentScene), MAX_SCENE_LENGTH);
			text.setSelected(true);
			// Clearing pending posts first keeps a restart from leaving two tick chains running at
			// double rate.
			mHandler.removeCallbacks(runMethod);
			mHandler.post(runMethod);
			
			// Partners get syncStart, which does not cascade further, so two programs linked to
			// each other don't start each other in a loop.
			for (cProgram cProgram : sync) {
				cProgram.syncStart();
			}
		}
		
		/**
		 * Same as start() without the cascade; it claims the running slot of the partner's own
		 * zone.
		 */
		private void syncStart()
		{
			if(runningProgram!=null){
				runningProgram.stop();
			}
			runningProgram = this;
			running=true;
			time = 0;
			currentScene = 0;
			
			lastOut = color.getColorArray();
			dest = Arrays.copyOf(scenes.get(currentScene), MAX_SCENE_LENGTH);
			text.setSelected(true);
			mHandler.removeCallbacks(runMethod);
			mHandler.post(runMethod);
		}
		
		public void stop()
		{
			if(text!=null){
				text.setSelected(false);
			}
			if(color!=null){
				color.setRGBAW(0,0,0,0,0);
			}
			if(channel!=null){
				channel.setValues(new int[MAX_SCENE_LENGTH]);
			}
			mHandler.removeCallbacks(runMethod);
			running = false;
			runningProgram = null;
		}
		
		/**
		 * Example: lastOut 0, dest 200, speed 1000, time 250 gives speedPercent 0.25, 0+50=50, and
		 * with master 0.8 output 40; from time 1000 the fraction stays at 1 and dest is held for
		 * wait.
		 */
		private void calculateCurrentOut()
		{
			float speedPercent = (float)time/speed;
			if(speedPercent>1)
			{
				speedPercent = 1;
			}
			for (int i = 0; i < outPut.length; i++) {
				outPut[i]=Math.round((lastOut[i]+Math.round((dest[i]-lastOut[i])*speedPercent))*masterPercent);
			}
			// While manual is set the fade still advances but nothing is written to the views.
			if(!manual){
				if(color!=null){
					color.setRGBAW(outPut);
				}
				if(channel!=null){
					channel.setValues(outPut);
				}
			}
			
			// Once fade and hold are over, the next fade starts from what the color view shows,
			// divided by the master level to undo the scaling and capped at 255: shown 80 with
			// master 0.5 gives 160. With master 0, zero reads back as 0 and any other value caps
			// at 255.
			if(time>=(wait+speed)){
				time = 0;
				float master = masterPercent;
				lastOut = color.getColorArray();
				for (int i = 0; i < lastOut.length; i++) {
					lastOut[i] = Math.round(lastOut[i]/master);
					if(lastOut[i]>255){
						lastOut[i] = 255;
					}
				}
				
				// After the last scene the program wraps to scene 0.
				if(currentScene+1<scenes.size()){
					currentScene++;
				}else{
					currentScene = 0;
				}
				System.arraycopy(getCurrentScene(), 0 , dest, 0, dest.length);
			}
		}

		/**
		 * Deserialization leaves the transient runnable null and the counters at defaults, so the
		 * tick runnable is rebuilt here.
		 */
		public void loaded() {
			currentScene = 0;
			time = 0;
			running = false;
			
			runMethod = new Runnable() {
				public void run() {
					if(running){
						mHandler.postAtTime(this, SystemClock.uptimeMillis() + THREAD_TIME);
						time+=THREAD_TIME;
						calculateCurrentOut();
					}				
				}
			};
		}

		public void hideText() {
			if(text!=null){
				text.setVisibility(View.GONE);				
			}
		}
		
		public void showText(){
			if(text!=null){
				text.setVisibility(View.VISIBLE);				
			}
		}

		public int getSceneCount() {
			return scenes.size();
		}
		
	}
	
	private static final long serialVersionUID = -7028955691197064192L;
	
	public static final int BUTTON_SIZE_1 = 0;
	public static final int BUTTON_SIZE_2 = 1;
	public static final int BUTTON_SIZE_3 = 2;
	public static final int BUTTON_SIZE_4 = 3;
	public static final int BUTTON_SIZE_5 = 4;

	
	/**
	 * Type codes pack an id in bits 8-11 and the channel count in the low byte, with bit 15
	 * marking a dimmer: TYPE_RGBW 0x0304 is id 3 with 4 channels, TYPE_DIMMER_3 0x8803 a dimmer
	 * with 3.
	 */
	public static final int TYPE_ID_MASK = 0x0F00;
	public static final int TYPE_LENGTH_MASK = 0x00FF;
	
	public static final int TYPE_DIMMER_MASK = 0x8000;
	public static final int TYPE_RGBAW = 0x0105;
	public static final int TYPE_RGBW = 0x0304;
	public static final int TYPE_RGBA = 0x0204;
	public static final int TYPE_RGB = 0x0403;
	
	public static final int TYPE_DIMMER_1_ID = 0x8600;
	public static final int TYPE_DIMMER_1_1 = 0x8601;
	public static final int TYPE_DIMMER_1_2 = 0x8602;
	public static final int TYPE_DIMMER_1_3 = 0x8603;
	public static final int TYPE_DIMMER_1_4 = 0x8604;
	public static final int TYPE_DIMMER_1_5 = 0x8605;
	
	public static final int TYPE_DIMMER_2 = 0x8702;	
	public static final int TYPE_DIMMER_3 = 0x8803;
	public static final int TYPE_DIMMER_4 = 0x8904;
	public static final int TYPE_DIMMER_5 = 0x8A05;
		
	/**
	 * Values per scene and the length of outPut.
	 */
	public static final int MAX_SCENE_LENGTH = 5;
	public static final int MAX_PROGRAM_COUNT = 6;
		
	private int id;
	private String name = "ZONE";
	private int dmxAddr = 0;
	/**
	 * Multiplier applied to every output value; 1 leaves values unscaled.
	 */
	private float masterPercent = 1f;
	private int type = TYPE_RGBAW;
	/**
	 * One buffer reused on every tick; getOutPut hands out this same array, so callers see live
	 * values.
	 */
	private final int[] outPut = new int[Zone.MAX_SCENE_LENGTH]; 
	public int buttonSize = 0;
	public boolean manual = false;
	
	private final ArrayList<cProgram> programs;
	public transient ColorView color;
	public transient ChannelValueView channel;
	private transient Handler mHandler = new Handler();
	
	public transient ImageView plusButton;
	public transient TextView zoneLabel;
	public transient TextView zoneOutputButton;
	
	public boolean plusVisible = true;
	public boolean masterVisible = false;
	
	/**
	 * At most one program per zone runs; start and syncStart claim this slot and stop clears it.
	 */
	public transient cProgram runningProgram = null;
	
	public ArrayList<cProgram> getPrograms() {
		return programs;
	}

	public boolean isDimmer()
	{
		// Example: 0x8603 & 0x8000 is nonzero, so true; 0x0105 gives 0, so false.
		return (getType()&TYPE_DIMMER_MASK)>0;
	}

	/**
	 * Rows use the same five-value order as scenes.
	 */
	public int[][] presetColors = new int[][]{
			{255,0,0,0,0},
			{0,255,0,0,0},
			{0,0,255,0,0},
			{0,0,0,255,0},
			{0,0,0,0,255},
			{255,255,0,0,0},
			{255,0,255,0,0},
			{0,255,255,0,0},
			{255,255,255,0,0},
			{128,0,0,0,0},
			{0,128,0,0,0},
			{0,0,128,0,0},
			{0,0,0,128,0},
			{0,0,0,0,128},
			{128,128,128,0,0},
			{255,255,255,0,0}
			};

	public Zone(String name, int id,int dmxAddr, int type)
	{
		this.name = name;
		this.id = id;
		this.dmxAddr = dmxAddr;
		this.type = type;
		this.programs = new ArrayList<Zone.cProgram>(MAX_PROGRAM_COUNT);		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if(zoneLabel!=null){
			zoneLabel.setText(name);
		}
		if(zoneOutputButton!=null){
			zoneOutputButton.setText(name);
		}
	}

	public int getDmxAddr() {
		return dmxAddr;
	}

	public void setDmxAddr(int dmxAddr) {
		// Negative addresses clamp to 0. Channels past 512 are left out of the frame.
		if(dmxAddr<0)
		{
			dmxAddr = 0;
		}
		this.dmxAddr = dmxAddr;
	}

	
	public float getMasterPercent() {
		return masterPercent;
	}

	public void setMasterPercent(float masterPercent) {
		this.masterPercent = masterPercent;
	}
	

	public int getType() {
		return type;
	}

	/**
	 * Keeps attached views in step with the new type.
	 */
	public void setType(int type) {
		this.type = type;
		if(color!=null) {
			color.setType(type);
		}
		if(channel!=null) {
			channel.setType(type);
		}	
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public void setPlusButton(ImageView image)
	{
		this.plusButton = image;
		refreshPlusButtonEnabled();
		
	}
	
	public void refreshPlusButtonEnabled()
	{
		if(plusButton!=null)	{
			// The button is disabled once the zone holds six programs.
			plusButton.setEnabled(programs.size()<MAX_PROGRAM_COUNT);
		}
	}

	public int[] getOutPut() {
		return outPut;
	}
	
	public cProgram addNewProgram(){
		// Names come from the current count, so after removing PROG-1 of two programs the next one
		// is again PROG-2, and getProgram(String) then returns the first match.
		cProgram p = new cProgram("PROG-"+(programs.size()+1));
		programs.add(p);
		refreshPlusButtonEnabled();
		return p;
	}
	
	public void removeProgram(cProgram p)
	{
		// Stopping first zeroes the outputs and frees the zone's running slot.
		if(p==runningProgram){
			p.stop();
		}
		// Partners drop their links too, so none of them starts the removed program.
		while(p.sync.size()>0){
			// Reads index 0 each time because removeSync shrinks p.sync.
			p.removeSync(p.sync.get(0));
		}
		programs.remove(p);
		refreshPlusButtonEnabled();
	}
	public void removeProgram(int index)
	{
		removeProgram(programs.get(index));
	}
	
	public cProgram getProgram(int index)
	{
		return programs.get(index);
	}
	
	/**
	 * Returns the first program whose name matches, or null when none does.
	 */
	public cProgram getProgram(String name)
	{
		Iterator<cProgram> iterator = programs.iterator();
		while (iterator.hasNext()) {
			cProgram p = iterator.next();
			if(p.name.equals(name))
			{
				return p;
			}
		}
		return null;
	}
	
	public int getTypeLength()
	{
		// Example: TYPE_RGBAW 0x0105 gives 5 channels.
		return type&TYPE_LENGTH_MASK;
	}
	
	public static int getLengthForType(int type)
	{
		return type&TYPE_LENGTH_MASK;
	}
	
	
	public int getProgramCount()
	{
		return programs.size();
		
	}

	public void load() {
		// A new handler is made before the programs rebuild their runnables, because the handler
		// field comes back null after deserialization.
		mHandler = new Handler();
		runningProgram = null;
		for (cProgram cProgram : programs) {
			cProgram.loaded();
		}
	}
	
	public void destroy()
	{
		if(runningProgram!=null)
		{
			runningProgram.stop();
		}
	}

	
	/**
	 * Only changes which controls are visible; the manual flag is left as it is.
	 */
	public void goManual()
	{
		if(plusButton!=null){
			plusButton.setVisibility(View.GONE);
		}
		if(zoneOutputButton!=null){
			zoneOutputButton.setVisibility(View.VISIBLE);
			zoneOutputButton.setEnabled(true);
		}		
		if(zoneLabel!=null){
			zoneLabel.setVisibility(View.GONE);
		}		
		if(channel!=null){
			channel.setVisibility(View.GONE);
		}		
		hideProgramButtons();
	}
	
	public void goProgram(boolean channelValuesVisible)
	{
		if(plusButton!=null){
			plusButton.setVisibility(Zone.this.plusVisible?View.VISIBLE:View.GONE);
		}
		if(zoneOutputButton!=null){
			zoneOutputButton.setVisibility(View.GONE);
		}		
		if(zoneLabel!=null){
			zoneLabel.setVisibility(View.VISIBLE);
		}	
		if(channel!=null){
			channel.setVisibility(channelValuesVisible?View.VISIBLE:View.GONE);
		}	
		// With no program running in program mode, the color view is zeroed.
		if(runningProgram==null&&color!=null){
			color.setRGBAW(0,0,0,0,0);		
		}
		showProgramButtons();
	}
	
	public void hideProgramButtons() {
		for (cProgram prog : programs) {
			prog.hideText();
		}
	}

	public void showProgramButtons() {
		for (cProgram prog : programs) {
			prog.showText();
		}
	}
}
