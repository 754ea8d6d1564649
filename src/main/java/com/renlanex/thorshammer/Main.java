/*
 * Turns the phone into a hammer that is charged and then fired by shaking or tapping.
 * Accelerometer readings are compared with the previous reading, and a large enough change on x or
 * y counts as a charge, the same as a button tap. The first charge arms it: a rotating voice clip
 * plays, the phone vibrates, and firing is held back for 600 ms. The next charge fires: thunder
 * plays, a vibration pattern runs, a background thread flashes the camera light twice, and input
 * is ignored for 1500 ms. The camera, sensor listener and sounds are acquired in onResume and
 * released in onPause or onStop.
 */
package com.renlanex.thorshammer;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class Main extends Activity implements SensorEventListener, SurfaceHolder.Callback {

	/**
	 * Per-axis change that counts as a shake; smaller changes on x or y are zeroed before they are
	 * compared.
	 */
	private final float NOISE = 4.5f;
	
    private SensorManager sensorManager;

    private ImageButton mainImageButton;

    /**
     * Previous reading; when isInitialized is false, the next reading only seeds these values.
     */
    private float mLastX, mLastY, mLastZ;
    private boolean isInitialized;
    private Sensor accelerometer;
    private SoundManager soundManager;
    private Thread mainFlashThread;
    private Thread quickFlashThread;
    
    private Camera camera;
    private SurfaceHolder dummySurfaceHolder;
    
    private boolean isPaused = false;
    private boolean hasVibrator = false;
    private Vibrator vibrator;
    
    /**
     * Charges needed to arm; with 1, the first shake or tap arms and the next one fires.
     */
    private int CHARGE_LIMIT = 1;
    
    private int chargeCount = 0;
    private boolean isCharged = false;
    
    private int soundCycle = 0;
    
    /**
     * Wall-clock time in ms before which an armed shake will not fire.
     */
    private long earliestTimeToFire = 0;
    
    /**
     * True while the charged animation is showing, so it is not restarted, and so stopReady knows
     * it must stop it.
     */
    private boolean resetAnimation = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // this method specifies for which stream the volume buttons should affect
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getAccelerometer looks up the accelerometer sensor
        getAccelerometer();

        // Any failure in the reflective vibrator check leaves hasVibrator false, which turns every
        // vibration into a no-op.
        try{
        	getVibrator();
        }
        catch(Exception e){
        	hasVibrator = false;
        }
        
        chargeCount = 0;
        setupButtons();
    }    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume because releaseResources unregisters it.
        sensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        // A new SoundManager each time, because releaseResources released the previous pool.
        soundManager = new SoundManager(getApplicationContext());
        // The first reading after resume only seeds the baseline.
        isInitialized = false;
        initCamera();
        setButtonImage();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	releaseResources();
    }

    @Override
    protected void onStop(){
    	super.onStop();
    	releaseResources();
    }
    
    /**
     * Runs from both onPause and onStop, so it must tolerate running twice; camera is nulled and
     * the pool release is guarded. stopReady waits for the flash threads before the camera is
     * released.
     */
    private void releaseResources(){
        sensorManager.unregisterListener(this);
        stopReady();
		if(camera != null){
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
        soundManager.release();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	sensorManager.unregisterListener(this);
    }
    
    private void initCamera(){
    	try{
    		// The camera is opened only when none is held; failures are swallowed, so camera may
    		// stay null.
    		if (camera == null){        	
    			camera = Camera.open();
    		}
    		SurfaceView dummySurfaceView = findViewById(R.id.dummySurfaceView);
    		dummySurfaceHolder = dummySurfaceView.getHolder();
    		dummySurfaceHolder.addCallback(this);
    		dummySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    		// The preview is bound to the hidden surface view so flashOn can start a preview
    		// without showing it.
    		camera.setPreviewDisplay(dummySurfaceHolder);
    	}
    	catch (Exception e){}        
    }
    
    private void getAccelerometer() {    	
        // Without an accelerometer the field stays null.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // success! we have an accelerometer
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }
    
    private void getVibrator() throws Exception {    	
    	vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	// If getMethod throws, the catch in onCreate leaves hasVibrator false.
    	Method method = vibrator.getClass().getMethod("hasVibrator");
        if ((Boolean) method.invoke(vibrator)){
            hasVibrator = true;
        }
    }
            
    
    private void setupButtons() {    
    	mainImageButton = findViewById(R.id.mainImageButton);
        	mainImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				charge();
			}
		});        	
    }
    
    private void setButtonImage(){
    	// For example, arming sets chargeCount to 1, which shows charge1. Firing raises it to 2
    	// and starts the animation. stopReady then resets it to 0, so the later redraw shows
    	// charge0.
    	switch(chargeCount){
    	case 1:
    		mainImageButton.setImageResource(R.drawable.charge1);
    		break;
    	case 2:
    		if(!resetAnimation){
				mainImageButton.setImageResource(R.anim.animation);
				// Started 100 ms later, after the new drawable is in place; the error is ignored
				// if the drawable is not an AnimationDrawable.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						try{
							AnimationDrawable chargeAnimation = (AnimationDrawable)mainImageButton.getDrawable();
							chargeAnimation.start();
						}catch(Exception e){}
					}
				}, 100);
				resetAnimation = true;
    		}
    		break;
    	default:
    		mainImageButton.setImageResource(R.drawable.charge0);
    		break;    		
    	}
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()){
        case Sensor.TYPE_ACCELEROMETER:
            if(!isPaused){
            	float x = event.values[0];
            	float y = event.values[1];
            	float z = event.values[2];
            	if (!isInitialized) {
            		mLastX = x;
            		mLastY = y;
            		mLastZ = z;
            		isInitialized = true;
            	} else {
            		float deltaX = Math.abs(mLastX - x);
            		float deltaY = Math.abs(mLastY - y);
            		float deltaZ = Math.abs(mLastZ - z);
            		// Only x and y take part in the decision.
            		if (deltaX < NOISE) 
            			deltaX = 0.0f;
            		if (deltaY < NOISE) 
            			deltaY = 0.0f;
            		mLastX = x;
            		mLastY = y;
            		mLastZ = z;
            		// A charge happens only when the filtered deltas differ. For example, deltaX
            		// 6.0 and deltaY 2.0 give deltaY 0, and 6 > 0, so it charges. If both are
            		// below NOISE, both are 0 and nothing happens.
            		if (deltaX > deltaY) {
            			charge();
            		} 
            		else if (deltaY > deltaX) {
            			charge();
            		} 
            	} 
            }
        	break;
        }
    }

    
    private void charge(){
		// The next sensor reading reseeds the baseline, so one shake's follow-through is not
		// compared against pre-charge values.
		isInitialized = false;
		if(!isCharged){
			chargeCount++;
			setButtonImage();
			startReady();
		}
		else{
			startFiring();
		}
    }
    
    private void startReady(){
    	// Arms only on exact equality, so counts past the limit never re-arm without a reset.
    	if(chargeCount == CHARGE_LIMIT){
        	playCycleSound();
			isCharged = true;
			earliestTimeToFire = System.currentTimeMillis() + 600;
			vibrate(500);
    	}    	
    }
    
    /**
     * Returns to unarmed and waits for both flash threads to end. If the animation was started, it
     * is stopped 1500 ms later and the button redrawn.
     */
    private void stopReady(){
    	chargeCount = 0;
    	isCharged = false;    	
    	if(quickFlashThread != null){
    		try {
				quickFlashThread.join();
			} catch (InterruptedException e) {}
    	}
    	if(mainFlashThread != null){
			try {
				mainFlashThread.join();
			} catch (InterruptedException e) {}
		}
		if(resetAnimation){
			resetAnimation = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try{
						AnimationDrawable chargeAnimation = (AnimationDrawable)mainImageButton.getDrawable();
						chargeAnimation.stop();
						setButtonImage();
					}catch(Exception e){}
				}
			}, 1500);	
		}
    }
    
    private void startFiring(){
    	//prevent firing until the earliest fire time has passed.
    	if(System.currentTimeMillis() > earliestTimeToFire && !isPaused){
    		isPaused = true;
    		earliestTimeToFire += 1500;
    		isInitialized = false;
    		// Moves the count from 1 to 2 so setButtonImage starts the animation before stopReady
    		// zeroes it.
    		chargeCount++;
    		setButtonImage();
    		stopReady();
    		playSound(SoundManager.THUNDER);
    		if(camera != null){
    			if(hasVibrator) {
			    	// Wait 0, vibrate 100, pause 250, vibrate 300 ms; -1 means no repeat.
			    	long[] pattern = { 0, 100, 250, 300 };
			    	vibrator.vibrate(pattern, -1);
			    }
    			// A new thread is built only when none exists or the last one has terminated.
    			if (quickFlashThread == null || quickFlashThread.getState() == Thread.State.TERMINATED){
    				quickFlashThread = new Thread(new Runnable() {
    					public void run()   
    					{ 						
    						//two quick flashes to simulate lightning
    						flashOn();
    						// Each flashOn starts a preview with the flash set, and each flashOff
    						// stops it, giving two short blinks.
    						flashOff();
    						flashOn();
    						flashOff();
    						try{
    							Thread.sleep(200);
    							Thread.yield();
    						} catch(Exception e){              
    						}
    					}
    				});        		
    			}
    			quickFlashThread.start();
	    	}
    		// Posted on the UI thread; after 1500 ms the sensor and firing work again.
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			public void run() {
    				isPaused = false;
    			}
    		}, 1500);
    	}		    
    }
    
    private void flashOff(){
    	if(camera != null){
			// Setting the mode off before stopping the preview keeps the light from staying on.
			Camera.Parameters cameraParams = camera.getParameters();
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(cameraParams);
			camera.stopPreview();
    	}
    }
    
    private void flashOn(){  
    	try{
    		// The camera is reopened if it was released, or rebound if the surface was destroyed;
    		// an IOException from binding is ignored.
    		if(camera == null || dummySurfaceHolder == null)
    			initCamera();
    		camera.setPreviewDisplay(dummySurfaceHolder);   		    		
    	}
    	catch(IOException e){}
		Camera.Parameters cameraParams = camera.getParameters(); 		
		List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
		if (sizes != null) {
			// Takes the first supported preview size.
			Camera.Size size = sizes.get(0);
			cameraParams.setPreviewSize(size.width, size.height);
		}
		List<String> flashModes = camera.getParameters().getSupportedFlashModes();
		if (flashModes != null) {
			// Torch stays lit while the preview runs, and FLASH_MODE_ON is the fallback; with
			// neither, the mode is left unchanged.
			if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))  
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))  
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		// Uses the first supported mode in the order auto, fixed, infinity, macro; otherwise the
		// mode is left unchanged.
		List<String> focusModes = cameraParams.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))   
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);  
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))   
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);  
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))   
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);  
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))   
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);  
		}   		    		
		camera.setParameters(cameraParams);
		// The flash mode takes effect with the running preview, which flashOff stops.
		camera.startPreview();
    }
    
    private void vibrate(int millisecs){
		if(hasVibrator)
        	vibrator.vibrate(millisecs);
    }
        
    private void playCycleSound(){
    	int soundId;
    	// Plays the five clips in turn: 0 THOR, 1 BIG, 2 BOUT, 3 PETTY, 4 WEAK. The third arming
    	// plays BOUT.
    	switch(soundCycle){
    	case 0:
    		soundId = SoundManager.THOR;
    		break;
    	case 1:
    		soundId = SoundManager.BIG;
    		break;
    	case 2:
    		soundId = SoundManager.BOUT;
    		break;
    	case 3:
    		soundId = SoundManager.PETTY;
    		break;
    	case 4:
    		soundId = SoundManager.WEAK;
    		break;
    	default:
    		soundId = SoundManager.THOR;
    		break;
    	}
    	// Modulo 5 keeps soundCycle in 0..4, so it wraps back to THOR.
    	soundCycle = (soundCycle + 1) % 5;
    	playSound(soundId);
    }
    
    private void playSound(final int soundId){
    	soundManager.play(soundId);
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface may appear after initCamera ran, so the preview is bound here too.
		dummySurfaceHolder = holder;
		try {
			if(camera != null)
				camera.setPreviewDisplay(dummySurfaceHolder);
		} catch (IOException e) {}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null)
			camera.stopPreview();
		// A null holder makes the next flashOn call initCamera, which fetches the holder from the
		// view again.
		dummySurfaceHolder = null;
	}
}
