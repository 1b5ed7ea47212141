/*
 * Runs a list of cScene objects as a looping fade, with speed and wait timing and a master level,
 * writing blended values into outBuffer on a Handler tick every 50 ms. Sync partners are linked
 * both ways by the static helpers; start and stop cascade one level to partners through syncStart
 * and syncStop, and the state listener hears every change made through those four. The scene list
 * is capped at myApplication.MAX_SCENE_COUNT.
 */
package com.rennerex.tsc;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class cProgramOld implements Serializable{

	private static final long serialVersionUID = 8745654121995145774L;
	
	/**
	 * Called with the new running flag after start, stop, syncStart and syncStop; manualStop does
	 * not call it.
	 */
	public interface OnProgramStateChangedListener{
		public void OnStateChanged(cProgramOld program,boolean running);
	}
	
	public static final int THREAD_TIME = 50;
	
	public static final int SPEED_MAX = 1000;
	public static final int SPEED_MIN = 50;
	
	public static final int WAIT_MAX = 1000;
	public static final int WAIT_MIN = 50;
	
	private int speed = 3000;
	private int wait = 3000;
	private int time = 0;
	/**
	 * start keeps this only when isOtherRunningOnZone is set and an array exists, so the fade can
	 * continue from another program's output; otherwise it starts from zeros.
	 */
	public int[] lastOut;
	private int[] dest;
	public transient TextView text;
	/**
	 * Blended result of the latest tick; stop and syncStop zero it.
	 */
	private int[] outBuffer = new int[cScene.SCENE_BYTE_LENGTH];
	private float masterPercent = 1;
	
	private transient MainActivity activity;
	
	private ArrayList<cProgramOld> sync = new ArrayList<cProgramOld>();
	
	public boolean isOtherRunningOnZone = false;
	
	private transient OnProgramStateChangedListener stateListener;
	
	public void setOnStateChangedListener(OnProgramStateChangedListener listener){
		this.stateListener = listener;
	}
	
	public ArrayList<cProgramOld> getSync() {
		return sync;
	}


	public float getMasterPercent() {
		return masterPercent;
	}


	public void setMasterPercent(float masterPercent) {
		this.masterPercent = masterPercent;
	}


	public int getSpeed() {
		return speed;
	}

	public int getWait() {
		return wait;
	}

	public int getSceneCount()
	{
		return scenes.size();
	}
	
	public boolean addScene(cScene scene)
	{
		if(scenes.size()<myApplication.MAX_SCENE_COUNT)
		{
			scenes.add(scene);
			return true;
		}
		return false;
	}
	
	public boolean canAdd()
	{
		return scenes.size()<myApplication.MAX_SCENE_COUNT;
	}
	
	public void removeScene(int index)
	{
		scenes.remove(index);
		// Removing the scene the program is on steps back to the new last one, so the index
		// stays in range.
		if(currentScene>=scenes.size())
		{
			currentScene = scenes.size()-1;
		}
	}
	
	/**
	 * Skipped silently once the scene list is full.
	 */
	public void insertScene(int position,cScene scene)
	{
		if(canAdd())
		{
			scenes.add(position,scene);
		}
	}
	
	public void swapScenes(int fromIndex, int toIndex){
		if(!(fromIndex>-1 && toIndex>-1 && fromIndex<scenes.size() && toIndex < scenes.size())){
			return;
		}
		cScene swapped = scenes.get(fromIndex);
		scenes.set(fromIndex, scenes.get(toIndex));
		scenes.set(toIndex, swapped);
		
	}
	
	public ArrayList<cScene> scenes = new ArrayList<cScene>(myApplication.MAX_SCENE_COUNT);
	
	private boolean running = false;
	private int currentScene = 0;
	private transient Handler mHandler = new Handler();
	
	public cProgramOld(MainActivity activity)
	{
		scenes.add(new cScene());
		this.activity = activity;
	}
	
	/**
	 * Copies only the scene list, sharing the same cScene objects; speed, wait, sync and the other
	 * fields keep their defaults.
	 */
	public cProgramOld(MainActivity activity, cProgramOld po)
	{
		this.scenes = new ArrayList<cScene>(po.scenes);
		this.activity = activity;
	}
	
	public void start()
	{
		running=true;
		// Resets before reading getCurrentScene so the first target is scene 0.
		reset();
		
		if(!isOtherRunningOnZone||lastOut==null)
		{
			lastOut = new int[cScene.SCENE_BYTE_LENGTH];
		}
				
		dest = new int[cScene.SCENE_BYTE_LENGTH];
		System.arraycopy(getCurrentScene().data, 0 , dest, 0, dest.length);
		
		// Clearing pending posts first keeps a restart from running two tick chains.
		mHandler.removeCallbacks(runMethod);
		mHandler.post(runMethod);
		
		// Partners run syncStart, which does not cascade, so mutually linked programs don't start
		// each other in a loop.
		for (int i = 0; i < sync.size(); i++) {
			sync.get(i).syncStart();
		}
		if(stateListener!=null){
			stateListener.OnStateChanged(this, running);
		}
	}
	
	public void syncStart(){
		running=true;
		reset();
		
		if(!isOtherRunningOnZone||lastOut==null)
		{
			lastOut = new int[cScene.SCENE_BYTE_LENGTH];
		}
				
		dest = new int[cScene.SCENE_BYTE_LENGTH];
		System.arraycopy(getCurrentScene().data, 0 , dest, 0, dest.length);
		
		mHandler.removeCallbacks(runMethod);
		mHandler.post(runMethod);
		
		text.setSelected(true);
		if(stateListener!=null){
			stateListener.OnStateChanged(this, running);
		}
	}
	
	/**
	 * Unlike syncStop, leaves this program's own label selection unchanged.
	 */
	public void stop()
	{
		running=false;
		mHandler.removeCallbacks(runMethod);
		System.arraycopy(new int[cScene.SCENE_BYTE_LENGTH], 0, outBuffer, 0, cScene.SCENE_BYTE_LENGTH);
		for (int i = 0; i < sync.size(); i++) {
			sync.get(i).syncStop();
		}
		if(stateListener!=null){
			stateListener.OnStateChanged(this, running);
		}
		
	}
	public void syncStop(){
		running=false;
		mHandler.removeCallbacks(runMethod);
		System.arraycopy(new int[cScene.SCENE_BYTE_LENGTH], 0, outBuffer, 0, cScene.SCENE_BYTE_LENGTH);
		text.setSelected(false);
		if(stateListener!=null){
			stateListener.OnStateChanged(this, running);
		}
		
	}
	/**
	 * Halts ticking only: no cascade, no listener call, and outBuffer keeps its last values.
	 */
	public void manualStop()
	{
		running=false;
		mHandler.removeCallbacks(runMethod);
		text.setSelected(false);
	}
	
	
	public void reset()
	{
		time = 0;
		currentScene = 0;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getCurrentSceneIndex()
	{
		return currentScene;
	}
	public void setCurrentScene(int currentScene)
	{
		this.currentScene = currentScene;
	}
	/**
	 * Stops at the last scene and returns false instead of wrapping as the tick does.
	 */
	public boolean incCurrentSceneIndex()
	{
		if(currentScene+1<scenes.size())
		{
			currentScene++;
			return true;
		}
		return false;
	}
	
	public cScene getCurrentScene()
	{
		return scenes.get(currentScene);
	}
	
	
	public void setSpeed(int speed)
	{
		this.speed = speed;
	}
	public void setLastOut(int index, int value){
		lastOut[index]=value;
	}
	
	public int getDestAt(int index)
	{
		return dest[index];
	}
	
	public void addSync(cProgramOld program)
	{
		if(!sync.contains(program))
		{
			sync.add(program);
		}
	}
	
	public boolean isSynced(cProgramOld program)
	{
		return sync.contains(program);
	}
	
	public void unSync(cProgramOld program)
	{
		sync.remove(program);
	}
	
	public static void createSync(cProgramOld program1, cProgramOld program2)
	{
		program1.addSync(program2);
		program2.addSync(program1);
	}
	
	/**
	 * True only when each program lists the other.
	 */
	public static boolean isSyncedWith(cProgramOld program1, cProgramOld program2)
	{
		return program1.isSynced(program2) && program2.isSynced(program1);
	}
	
	public static void removeSync(cProgramOld program1, cProgramOld program2)
	{
		program1.unSync(program2);
		program2.unSync(program1);
	}
	
	public static void setSyncedPrograms(cProgramOld mainProgram, ArrayList<cProgramOld> syncPrograms)
	{
		// Reads index 0 each time because removeSync shrinks the list; old links are dropped on
		// both sides before the new ones are made.
		while(mainProgram.sync.size()>0)
		{
			removeSync(mainProgram, mainProgram.sync.get(0));
		}
		for (int i = 0; i < syncPrograms.size(); i++) {
			createSync(mainProgram,syncPrograms.get(i));
		}
	}
	
	/**
	 * Here wait is the whole scene period: the switch happens once time reaches wait, with lastOut
	 * set to the finished scene's data. Example: speed 3000 and time 1500 put the output halfway;
	 * with wait also 3000 the target is reached exactly at the switch.
	 */
	private void calculateCurrentOut()
	{
		if(time>=wait){
			time = 0;
			System.arraycopy(getCurrentScene().data, 0 , lastOut, 0, lastOut.length);
			if(currentScene+1<scenes.size()){
				currentScene++;
			}else{
				currentScene = 0;
			}
			System.arraycopy(getCurrentScene().data, 0 , dest, 0, dest.length);
		}
		float speedPercent = (float)time/speed;
		if(speedPercent>1)
		{
			speedPercent = 1;
		}
		for (int i = 0; i < outBuffer.length; i++) {
			outBuffer[i]=Math.round((lastOut[i]+Math.round((dest[i]-lastOut[i])*speedPercent))*masterPercent);
				
			
		}
		
		if(activity!=null)
		{
			mHandler.post(new Runnable() {
				
				public void run() {
					
				}
			});
		}
	}

	private transient Runnable runMethod = new Runnable() {
		
		public void run() {
			if(running){
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + THREAD_TIME);
				time+=THREAD_TIME;
				calculateCurrentOut();
			}				
		}
	};
	public void setWait(int wait) {
		this.wait = wait;
	}

	/**
	 * stop() also stops the partners before the links are removed on both sides.
	 */
	public void delete() {
		stop();
		while(sync.size()>0){
			removeSync(this, sync.get(0));
		}
	}
	
	/**
	 * Uses the label text once a view is attached.
	 */
	@Override
	public String toString() {
		if(text==null)
		{
			return super.toString();
		}
		return text.getText().toString();
	}
	
	String name = "";
}
