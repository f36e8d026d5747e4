/*
 * Connects an Android activity to a native game engine, reached through ASNativeCore. The
 * constructor stores the instance in the static `core`, and the many static methods reach activity
 * and manager state only through it. The expected order is: construct, then init() to detect the
 * store system and create the payment and ad managers, then the surface callbacks, which push the
 * screen size, and onDrawFrame, which runs the native draw for each frame. Work aimed at the
 * engine goes through callCore/queueEvent. These hand it to the view's event queue once the view
 * is initialized and run it inline before that. The class also keeps settings in
 * SharedPreferences, loads assets into pixel arrays, and holds int-keyed registries for music,
 * HTTP requests and rewarded ads.
 */
package com.bririmex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ASCore
{

	final boolean m_useExternalStorage=false;

    /**
     * Shared instance, assigned in the constructor. Static methods that use it without a null
     * check fail with a NullPointerException (caught and reported where a try surrounds them) if
     * they run before any ASCore is built.
     */
    public static ASCore core=null;
    ASActivity m_context;

	public static final int REWARD_CANCELED=1;
	public static final int REWARD_FINISHED=2;
	public static final int REWARD_STARTED=3;
	public static final int REWARD_EARN=4;

    public static final int KEY_BACK = 1;
    public static final int KEY_OK = 2;
    public static final int KEY_DOWN = 3;
    public static final int KEY_UP = 4;
    public static final int KEY_LEFT = 5;
    public static final int KEY_RIGHT = 6;
    public static final int KEY_CENTER = 7;
    public static final int KEY_JOYSTICK_LEFT = 8;
    public static final int KEY_JOYSTICK_RIGHT = 9;
    public static final int KEY_A = 10;
    public static final int KEY_B = 11;
    public static final int KEY_X = 12;
    public static final int KEY_Y = 13;
    public static final int KEY_START = 13;
    public static final int KEY_LB = 14;
    public static final int KEY_RB = 15;

	/**
	 * Values for m_screenOrientation. resetOrientation passes them unchanged to the legacy
	 * orientation helper, and PORTRAIT also decides whether a new top inset refreshes the system
	 * UI.
	 */
	public static final int PORTRAIT=0;
	public static final int LANDSCAPE=1;
	public static final int PORTRAIT_AND_LANDSCAPE=2;

	/**
	 * Banner positions kept in m_bannerPos. With BOTTOM, shareScreenshotInt starts its pixel read
	 * above the banner strip.
	 */
	public static final int TOP=0;
	public static final int BOTTOM=1;

	static final String TAG = "Core";
	
	String m_settingName = "Core";
    /**
     * Store system chosen by setupSystemConfig. isPayed, isPayable and isPlayPassUser return false
     * unless it is ANDROID.
     */
    private int SYSTEM = 0;
    
    public final static int ANDROID = 0;
    public final static int AMAZON = 1;
    public final static int HUAWEI = 4;
    public final static int SAMSUNG = 5;

	static final ASBug m_bugSender = new ASBug();
	/**
	 * Orientation requested through setScreenOrientation; applied only by resetOrientation.
	 */
	int m_screenOrientation =PORTRAIT;
	
	final ASSensor m_sensor =new ASSensor();
	
	ASCamWrapper m_cam=null;

	/**
	 * Static, so it outlives a single ASCore. It stays non-null only when the device reports a
	 * vibrator, and vibrate() uses it just as the on/off flag.
	 */
	private static Vibrator vibrator = null;

	int m_bannerPos= TOP;
	
	String m_adID = "";
	String m_fullscreenAdID="";
	
	String m_adBackID = "";
	String m_fullscreenBackAdID="";
	
	ASAdManager m_adManager = null;
	
	/**
	 * Height in pixels of the shown banner, 0 while hidden. shareScreenshotInt subtracts it from
	 * the captured height.
	 */
	int m_bannerHeight=0;

	/**
	 * Requested banner state. setAdBannerVisibility compares against it to ignore repeats, and
	 * applyNavigationVisibilityImpl reapplies it after inset changes.
	 */
	private boolean m_bannerVisibility=false;
	
	ASSocialMedia m_socialMedia = null;
	
	ASPaymentManager m_paymentManager = null;
	
	final ASScore m_score = new ASScore();
	
	ASFirebase m_firebaseAnalytics=null;
	FirebaseRemoteConfig m_firebaseRemoteConfig=null;


	String m_appName = "";

    /**
     * Usable size, which is the raw size minus the safe-area insets on each axis, computed in
     * setScreenSize. The 600x800 start values hold until the first surface change.
     */
    int m_width = 600;
    int m_height = 800;
    /**
     * Raw surface size. Setting both to 0 makes the next setScreenSize call recompute, because it
     * returns early when the size is unchanged.
     */
    int m_rawWidth = 600;
    int m_rawHeight = 800;

    /**
     * Downsampling factor for decoded images in loadImageInt. setInSampleSize lets it be only 1, 2
     * or 4.
     */
    int m_inSampleSize = 1;

	/**
	 * Insets of non-interactive screen areas, in pixels. They shrink m_width/m_height and the
	 * screenshot rectangle.
	 */
	int m_safeAreaLeft=0;
	int m_safeAreaTop=0;
	int m_safeAreaRight=0;
	int m_safeAreaBottom=0;

	/**
	 * log, logE, logW and logAssert write output only while this is true. It is set by
	 * updateDebugState.
	 */
	static boolean m_isDebug;
	/**
	 * Set when the intent extra "monkey" contains "true". It forces debug mode and keeps exit()
	 * from moving the task to the background.
	 */
	static boolean m_isMonkey;
	
	/**
	 * Created in init(). The sound methods check it for null, except loadSound, which relies on
	 * its catch.
	 */
	static ASSoundManager m_soundManager;
	
	/**
	 * Music list indexed by the id loadMusic returns. destroy() nulls slots instead of removing
	 * them, so ids never shift and later calls on a destroyed slot are skipped by the null checks.
	 */
	private final static ArrayList<ASSound> m_music = new ArrayList<>();
	
	/**
	 * Next rewarded-ad id. It starts at 1 and only grows, so an id is not handed out twice even
	 * after rewardedAdDelete.
	 */
	static int REWARD_AD_COUNTER=1;
	/**
	 * Registries keyed by the int ids returned to callers: ads from rewardedAdCreate, requests
	 * from createHTTPRequest.
	 */
	static final HashMap<Integer,ASRewardedAd> m_rewardAds=new HashMap<>();
	static final HashMap<Integer,ASHttpRequest> m_httpRequests=new HashMap<>();

    /**
     * -1 means "no key" for that direction: onKeyDown passes (code,-1) and onKeyUp passes
     * (-1,code). Native failures are reported, not thrown.
     */
    private void forwardKeyInput(int _down,int _up)
    {
		try
		{
			ASNativeCore.keyInput(_down, _up);
		}
		catch (Exception _exc)
		{
			sendBug(_exc);
		}
    }


	/**
	 * Reaches the legacy orientation helper by reflection, so the build works without it. A
	 * missing class or method is ignored silently. Any other failure, including an exception
	 * thrown inside the helper (wrapped in an InvocationTargetException), goes to sendBug. Nothing
	 * happens when the activity allows all orientations.
	 */
	public static void resetOrientation()
    {
		Logger.logCall();
    	try
			{
				if (core!=null && core.m_context!=null &&!core.m_context.allowAllOrientations)
				{
					try 
					{
						Class<?> legacyOrientationClass= Class.forName("com.bririmex.core.legacyorientation.LegacyOrientationHelper");
						Method m = legacyOrientationClass.getMethod("resetOrientation", Activity.class, int.class);

						// The helper method is static, so invoke gets null as its receiver.
						m.invoke(null, core.m_context,core.m_screenOrientation);
					}
					catch (ClassNotFoundException e)
					{}
					catch (NoSuchMethodException e) 
					{}
				}
			}
			catch (Exception e)
			{
				sendBug(e);
			}
	}

	/**
	 * Cutout insets are refreshed first so the safe-area test below sees current values. The
	 * stored banner state is then reapplied with _onCoreThread false, so the banner height reaches
	 * the engine through the queue.
	 */
	private void applyNavigationVisibilityImpl()
	{
		try
		{
			updateDisplayCutoutsInternal();
			if (m_screenOrientation== PORTRAIT && m_safeAreaTop>0 && m_context.view()!=null)
			{
				m_context.view().updateSystemUiVisibility();
			}
			setAdBannerVisibilityInternal(m_bannerVisibility,false);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Does nothing until the view exists. The work itself is handed to ASTask.runUI.
	 */
	public void updateNavigationAndStatusbarVisibility()
	{
		Logger.logCall();
		try
		{
			if (m_context!=null && m_context.view()!=null)
			{
				ASTask.runUI(this::applyNavigationVisibilityImpl);
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}

	/**
	 * Order matters here: core is set first so static helpers can reach this instance, and the
	 * monkey flag is read before updateDebugState, which treats monkey mode as debug.
	 */
	public ASCore(ASActivity _context)
	{
		Logger.logCall();
		core=this;
        log(TAG, "************ WELCOME TO GAMESTUDIO ************");
        m_context = _context;
    	
    	m_isMonkey=false;
    	try
    	{
        	Bundle extras = _context.getIntent().getExtras();

        	if (extras!=null)
			{
				if (extras.containsKey("monkey"))
				{
					String value = extras.getString("monkey");
					// A "monkey" extra that is not a string gives null here. The resulting
					// NullPointerException lands in the catch below, and monkey mode stays off.
					if (value.contains("true"))
					{
						m_isMonkey=true;
						showBuildInfo();
					}
				}
			}
    	}
    	catch(Exception e)
    	{
			logD(TAG,"Can not check for monkey");
    	}
		
    	// Must follow the monkey check, because isDebugVersion returns true whenever m_isMonkey is
    	// set.
    	updateDebugState(m_context);
		
		
    	try
    	{
        	// Every extra is forwarded to the engine as "key=value". An extra that is not a String
        	// makes getString return null, so it arrives as "key=null". A failure on one key does
        	// not stop the others.
        	Bundle extras = m_context.getIntent().getExtras();

        	if (extras!=null)
        	{
        		Set<String> e= extras.keySet();
        		for (String key:e)
        		{
            		try
            		{
            			ASNativeCore.addParameter(key+"="+extras.getString(key));
            		}
            		catch (Exception b)
            		{
            			logD(TAG, "add parameters");
            		}
        		}
        	}
    	}
    	catch(Exception e)
    	{
			logD(TAG, "add parameters");
    	}
		// The vibrator is queried only once per process, since the static field is checked first.
		initVibrator(_context);
	}

	/**
	 * The camera plugin is optional and is loaded by class name. If it is absent or cannot be
	 * instantiated, m_cam stays null, and startCam, stopCam and onRequestPermissionsResult do
	 * nothing.
	 */
	private void initCamImpl()
	{
		try
		{
			m_cam = (ASCamWrapper) Class.forName("com.bririmex.plugins.cam.ASCam").newInstance();
		}
		catch (Exception e)
		{
		}
		if (m_cam != null)
		{
			m_cam.init(m_context);
		}
	}

	/**
	 * Returns false without a camera plugin; otherwise returns whatever the plugin reports for the
	 * permission request.
	 */
	public boolean onRequestPermissionsResult(int _request_code, String [] _permissions, int [] _grand_result)
	{
		Logger.logCall();
		if(m_cam!=null)
		{
			return m_cam.onRequestPermissionsResult(_request_code,_permissions,_grand_result);
		}
		return false;
	}
	
	/**
	 * Each music slot is released in its own try, so one failing sound does not keep the rest from
	 * being released. The ad and payment managers are torn down afterwards, each failure only
	 * logged.
	 */
	public void destroy()
	{
		Logger.logCall();
		try
		{
			for (int i=0;i<m_music.size();i++)
			{
				try
				{
					ASSound sound = m_music.get(i);
					if (sound!=null)
					{
						sound.onDestroy();
					}
					m_music.set(i,null);
				}
				catch(Exception e)
				{
					sendBug(e);
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
    	try
    	{
    		if (m_adManager!=null)
        		m_adManager.destroy();
    	}
    	catch (Exception _e)
    	{
    		log(TAG, "error while destroy AdManager");
    	}
    	try
    	{
    		if (m_paymentManager!=null)
        		m_paymentManager.destroy();
    	}
    	catch (Exception _e)
    	{
    		log(TAG, "error while destroy PaymentManager");
    	}
    	
		log(TAG, "bye bye");
	}
	/**
	 * The native core must be started before appIsLoaded enables event delivery on the view.
	 */
	public void setupApp()
	{
		Logger.logCall();
		ASNativeCore.start();
		appIsLoaded();
	}

	/**
	 * Tells the activity loading is done and turns on the view's events. A missing core or view
	 * ends in sendBug.
	 */
	public static void appIsLoaded()
	{
		try
		{
			core.m_context.appIsLoaded();
			core.view().enableEvents();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Steps run in this order: app label, sound manager, store detection, ASNativeCore.init with
	 * system and name, orientation, then the managers. ASAdManager gets its ids when it is
	 * constructed here, so setAdId must be called before init() to take effect.
	 */
	public void init()
	{
		Logger.logCall();
		
		try
		{
			PackageManager pm = context().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context().getApplicationInfo().packageName, 0);
			if(null!=ai)
			{
				String tmpAppName = pm.getApplicationLabel(ai).toString();
				// An empty label keeps the earlier m_appName, which starts out empty.
				if(!(tmpAppName.length()<=0))
				{
			         m_appName = tmpAppName;
				}
			}
		}
		catch(Exception e)
		{
			logE(TAG, "Can't get app name");
		}
		
		m_soundManager=new ASSoundManager();
        setupSystemConfig();
    	String system="System ";
        // setupSystemConfig assigns only the four listed constants. The default branch still
        // resets SYSTEM to ANDROID if it ever holds another value.
        switch (system())
        {
			case ANDROID:
				system+="ANDROID";
				break;
			case AMAZON:
				system += "AMAZON";
				break;
			case HUAWEI:
				system += "HUAWEI";
				break;
			case SAMSUNG:
				system += "SAMSUNG";
				break;
			default:
				system+="UNKNOWN force ANDROID";
				SYSTEM=ANDROID;
				break;
		}

        log(TAG, system);
		
		log("RACE","ASNativeCore::init");
        ASNativeCore.init(SYSTEM,m_appName);
        resetOrientation();
        m_bugSender.setCoreData(this);
		
    	log(TAG, "Settings '"+m_settingName+"'");
    	
        m_paymentManager=new ASPaymentManager(this);
        m_adManager=new ASAdManager(m_adID,m_fullscreenAdID,m_adBackID,m_fullscreenBackAdID);
    }

	public void initSocialMedia()
	{
		Logger.logCall();
		log(TAG, "Init social media");
		m_socialMedia = new ASSocialMedia();
		m_socialMedia.init();
	}
	/**
	 * The ASFirebase object is created only once. If it cannot be built, analytics stays null and
	 * sendFirebaseEvent does nothing. Remote config is loaded on every call, whatever happened to
	 * analytics.
	 */
	public void initFirebase()
	{
		Logger.logCall();
		if (m_firebaseAnalytics==null)
		{
			try
			{
				m_firebaseAnalytics = new ASFirebase();
				m_firebaseAnalytics.init(m_context.getApplicationContext(),getAppType());
			}
			catch (Exception e)
			{
				logI(TAG, "Firebase plugin not available");
			}
		}
		loadRemoteConfig();
	}
	public void initPlayGames()
	{
		m_score.onCreate();
	}
	public void updateFireBaseAppType()
	{
		if (m_firebaseAnalytics!=null)
		{
			m_firebaseAnalytics.setAppType(getAppType());
		}
	}
	/**
	 * fetchAndActivate completes asynchronously. The listener is tied to the activity, so the
	 * Tasks API drops it if the activity stops before completion.
	 */
	public void loadRemoteConfig()
	{
		Logger.logCall();
		try
		{
			m_firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			m_firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(m_context,ASCore::onRemoteConfigLoaded);
		} catch (Exception e)
		{
			logI(TAG, "FirebaseRemoteConfig plugin not available");
		}
	}
	/**
	 * Pushes values to the engine whether the fetch succeeded or not, so previously activated
	 * values still reach it. The push goes through queueEvent, so ASNativeCore is called from the
	 * view's queue once the view exists.
	 */
	private static void onRemoteConfigLoaded(Task<Boolean> _task)
	{
		if(_task.isSuccessful())
		{
			boolean updated=_task.getResult();
		}
		else
		{
			logI(TAG, "FirebaseRemoteConfig not available");
		}
		ASCore.queueEvent(ASCore::updateRemoteConfig);
	}
	public static void updateRemoteConfig()//gather defined data from firebase remote config and push it to the native code
	{
		if (core.m_firebaseRemoteConfig==null)
		{
			return;
		}
		// Every value is sent as a string. configChanged runs in its own try afterwards, so it
		// fires even when sending stopped partway.
		try
		{
			Map<String, FirebaseRemoteConfigValue> result = core.m_firebaseRemoteConfig.getAll();
			for (Map.Entry<String, FirebaseRemoteConfigValue> entry : result.entrySet())
			{
				ASNativeCore.setConfig(entry.getKey(),entry.getValue().asString());
				logI(TAG, "FirebaseRemoteConfig: " + entry.getKey()+":"+entry.getValue().asString());
			}
		}
		catch(Exception e)
		{
			logE(TAG,"error while apply firebase remote config");
		}

		try
		{
			ASNativeCore.configChanged();
		}
		catch(Exception e)
		{
			logE(TAG,"error while update app by remove config changes");
		}
	}
	/**
	 * Checks getAll first, so an absent key returns _default rather than the library's zero value.
	 * asLong is cast to int, which keeps only the low 32 bits of large values. Without core or
	 * remote config, _default is returned with no log. For example, an absent key logs "use
	 * default" and returns _default.
	 */
	public static int getRemoteConfigValue(String _key,int _default)
	{
		if (core!=null && core.m_firebaseRemoteConfig!=null)
		{
			try
			{
				if (core.m_firebaseRemoteConfig.getAll().containsKey(_key))
				{
					return (int) core.m_firebaseRemoteConfig.getValue(_key).asLong();
				}
			}
			catch (Exception e)
			{
				logE(TAG, "error while get remote config value");
			}
			logI(TAG, "FirebaseRemoteConfig: use default " + _key + ":" + _default);
		}
		return _default;
	}
	public static void useAdSound(boolean _use)
	{
		ASAdManager.setUseSound(_use);
		ASAdManager.useSound(_use);
	}

	/**
	 * Only for ANDROID. callCore delivers the paid flag to the engine through the view queue when
	 * the view is ready, and inline before that.
	 */
	public void initPaymentManager()
	{
		Logger.logCall();
		if (system()==ASCore.ANDROID)
		{
			m_paymentManager.init(this);
			try
			{
				callCore(()->ASNativeCore.setIsPayed(isPayed()));
			}
			catch (Exception e)
			{}
			
			if (isPayed())
			{
				log(TAG, "Version UNLOCK_APPED");
			}
			else
			{
				log(TAG, "Version FREE");
			}
		}
	}
	
	/**
	 * Reads the optional system_config.txt asset, lowercased. Text of three characters or fewer is
	 * ignored. The first name that matches wins, in the order tested. A missing file or read error
	 * leaves ANDROID.
	 */
	public void setupSystemConfig()
	{
		SYSTEM = ANDROID;
		try
		{
			if (assetsExists("system_config.txt"))
			{
				String system = readFile("system_config.txt").toLowerCase();
				if (system.length()>3)
				{
					if (system.contains("huawei"))
						SYSTEM = HUAWEI;
					else if (system.contains("samsung"))
						SYSTEM = SAMSUNG;
					else if (system.contains("amazon"))
						SYSTEM = AMAZON;
				}
			}
		}
		catch (Exception e)
		{
			logE(TAG, "Error while reading system config");
		}
	}
	
	/**
	 * The version code comes from getLongVersionCode on P and later. The build date is added only
	 * when it is greater than 1. The CountDownTimer shows the toast on each tick: 30000 ms in 3000
	 * ms steps gives roughly ten LENGTH_LONG toasts, which queue one after another.
	 */
	public void showBuildInfo()
	{
		String text = "";
		try
		{
			final PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getApplicationInfo().packageName,0);
			text = "Version: "+info.versionName+"\n";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				text+="Code: "+info.getLongVersionCode()+"\n";
			}
			else
			{
				text+="Code: "+info.versionCode+"\n";
			}
			
			text += "Tag: 9d5e252e\n";
			long buildDate=ASAbout.DateUtils.getBuildDate(m_context);
			if (buildDate>1)
			{
				text+="Build: "+ASAbout.DateUtils.getDate("yyyy_MM_dd_HH_mm_ss",buildDate);
			}
			
		}
		catch (Exception e)
		{
			
		}
		final String final_text = text;
		CountDownTimer updater = new CountDownTimer(30000, 3000)
		{

			@Override
			public void onTick(long millisUntilFinished)
			{
				Toast.makeText(m_context, final_text, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish()
			{
				
			}
		};
		
		updater.start();
	}
	
	/**
	 * The resource flag decides whether the camera plugin is loaded. Loading is handed to
	 * ASTask.postToBackgroundDelayed with a 100 ms delay.
	 */
	public void initCam()
	{
		Logger.logCall();
		boolean usePlugin=m_context.getResources().getBoolean(R.bool.use_cam_plugin);
		if (usePlugin)
		{
			ASTask.postToBackgroundDelayed(this::initCamImpl,100);
		}
	}

	/**
	 * Needs both the ad manager created in init() and an activity; otherwise nothing happens.
	 */
	public void initAdMob()
	{
		Logger.logCall();
		if (m_adManager!=null && m_context!=null)
		{
			m_adManager.initAdMob();
		}
	}
	
    /**
     * Renames the calling thread to "ASCore" before the engine sees the surface. A failed rename
     * is only logged.
     */
    public void onSurfaceCreated(int width, int height)
	{
		Logger.logCall();
	    try
		{
			Thread.currentThread().setName("ASCore");
		}
		catch (Exception e)
		{
			logE(TAG,"can not change thread name");
		}

	    try
	    {
            ASNativeCore.onSurfaceCreated(width,height);
	    }
	    catch (Exception _e)
	    {
	    	sendBug(_e);  
	    }
    }
	
	/**
	 * Zeroing the raw size first gets past setScreenSize's unchanged-size check. As a result every
	 * surface change recomputes the usable size and queues sizeChanged, even if the size is the
	 * same.
	 */
	public void onSurfaceChanged(int width, int height)
	{
		Logger.logCall();
		log(TAG, "Screen size  "+width+" x "+height);
		try
		{
			m_rawWidth=0;
			m_rawHeight=0;

			setScreenSize(width,height);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	
	
    /**
     * Runs once per frame. Analog controller values are sent first so the frame sees current stick
     * input. Then comes the native draw with the three purchase flags, and events are enabled
     * afterwards. Returns early until the view exists.
     */
    public void onDrawFrame()
    {
		try
		{
			if (m_context.view() == null)
			{
				return;
			}
			m_context.gameController().sendAnalogValuesToEngine();
			ASNativeCore.draw(isPayed(),isPayable(),isPlayPassUser());
			m_context.view().enableEvents();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
    }

	/**
	 * Pauses the sound manager, stops every music slot and stops the sensor, each in its own try
	 * so one failure does not skip the later steps.
	 */
	public void stop()
	{
		Logger.logCall();
		try
		{
			if (m_soundManager!=null)
			{
				m_soundManager.pause();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			for (int i=0;i<m_music.size();i++)
			{
				try
				{
					ASSound sound = m_music.get(i);
					if (sound!=null)
					{
						sound.onStop();
					}
				}
				catch(Exception e)
				{
					sendBug(e);
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			if (m_sensor!=null)
			{
				m_sensor.stop();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		log(TAG, "JAVA Core bye");
	}

	/**
	 * The native stop goes through ASTask.postToBackground and from there into runOnCore. Ads and
	 * music are paused right away on the calling thread.
	 */
	public void pause()
	{
		Logger.logCall();
		ASTask.postToBackground(()->runOnCore(ASCore::pauseNativeImpl));
		try
		{
			if (m_adManager!=null)
			{
				m_adManager.pause();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			for (int i=0;i<m_music.size();i++)
			{
				try
				{
					ASSound sound = m_music.get(i);
					if (sound!=null)
					{
						sound.onPause();
					}
				}
				catch(Exception e)
				{
					sendBug(e);
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * The payment manager resumes through postToBackgroundDelayed with a 100 ms delay. Ads and
	 * music resume at once, and the native resume goes through callCore last.
	 */
	public void resume()
	{
		log(TAG,"Welcome back");
		ASTask.postToBackgroundDelayed(this::resumePaymentManagerImpl,100);
		
		try
		{
			if (m_adManager!=null)
			{
				m_adManager.resume();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			for (int i=0;i<m_music.size();i++)
			{
				try
				{
					ASSound sound = m_music.get(i);
					if (sound!=null)
					{
						sound.resume();
					}
				}
				catch(Exception e)
				{
					sendBug(e);
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		callCore(ASNativeCore::resume);
	}
	private void resumePaymentManagerImpl()
	{
		try
		{
			if (m_paymentManager!=null)
				m_paymentManager.resume();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * The toast appears under the system's monkey check or the "monkey" extra. The native resume
	 * goes through callCore.
	 */
	public void start()
	{
		Logger.logCall();
		try
		{
			if (ActivityManager.isUserAMonkey() || isMonkey())
			{
				Toast.makeText(m_context, "Start Monkey test", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception _e)
		{ }
		log("RACE","ASNativeCore::resume");
		callCore(ASNativeCore::resume);
	}
	public static void updateDebugState(ASActivity _context)
	{
		m_isDebug= isDebugVersion(_context);
	}
	/**
	 * Monkey mode always counts as debug. Otherwise the R.bool.IS_DEBUG resource decides, and it
	 * reads as false if it is missing or there is no activity.
	 */
	private static boolean isDebugVersion(ASActivity _activity)
	{
		if (isMonkey())
		{
			return true;
		}
		if (_activity!=null)
		{
			boolean debugVersion=false;
			try
			{
				debugVersion=_activity.getResources().getBoolean(R.bool.IS_DEBUG);
			}
			catch(Exception e)
			{
				
			}
			
			return debugVersion;
		}
		return false;
	}
	
	
	/**
	 * Skipped while the activity is finishing. The OK button has no listener, so it only dismisses
	 * the dialog.
	 */
	private void showDialogImpl(String _title,String _text,Drawable _icon)
	{
		try
		{	
			if (!m_context.isFinishing())
			{
				AlertDialog.Builder aboutDialog = new AlertDialog.Builder(m_context);
				aboutDialog.setTitle(_title);
				aboutDialog.setMessage(_text);
				aboutDialog.setPositiveButton(android.R.string.ok, null);
				if(_icon!=null)
				{
					aboutDialog.setIcon(_icon);
				}
				aboutDialog.create().show();
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
	}
	/**
	 * Uses core without a null check and shows no icon.
	 */
	public static void showDialog(String _title,String _text)
	{
		core.showDialog(_title,_text,null);
	}
	public void showDialog(String _title,String _text,Drawable _icon)
	{
		if (m_context==null)
		{
			return;
		}
		ASTask.runUI(()->showDialogImpl(_title,_text,_icon));
	}
	/**
	 * Both variants reach the engine through callCore, since queueEvent only forwards to it.
	 */
	public void setInterstitialFinished()
	{
		ASCore.callCore(ASNativeCore::setInterstitialFinished);
	}
	public static void setInterstitialFinishedQueued()
	{
		queueEvent(ASNativeCore::setInterstitialFinished);
	}
	
	/**
	 * Does nothing without an activity. The toast uses the application context.
	 */
	public void showToast(String _text)
	{
		try
		{
			if (m_context!=null)
			{
				ASTask.runUI(()->showToastImpl(_text));
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	private void showToastImpl(String _text)
	{
		try 
		{
			Toast.makeText(m_context.getApplicationContext(), _text, Toast.LENGTH_LONG).show();
		}
		catch (Exception e) 
		{
			sendBug(e);
		}
	}


    /**
     * Returns min when value is below min, max when above max, otherwise value. For example,
     * bound(0,5,3)=3 and bound(0,-1,3)=0. If min>max, the min test runs first.
     */
    public static float bound(float min,float value,float max)
    {
        if (value<min)
            return min;
        if (value>max)
            return max;
        return value;
    }


	/**
	 * Produces output only in debug mode.
	 */
	public static void log(String _tag,String _obj)
	{
		if (isDebug())
		{
			logV(_tag, _obj);
		}
	}
	public static void logV(String _tag,String _obj)
	{
		logV(_tag,_obj,false);
	}
	public static void logV(String _tag,String _obj,boolean _with_message_parts)
	{
		isDebug();
	}


	public static void logD(String _tag,String _obj)
	{
		isDebug();
	}
	/**
	 * Like logW and logAssert, writes to the Android log with the tag prefixed by "AS ", and only
	 * in debug mode.
	 */
	public static void logE(String _tag,String _obj)
	{
		if (isDebug())
		{
			Log.e("AS "+_tag, _obj);
		}
	}
	public static void logAssert(String _tag,String _obj)
	{
		if (isDebug())
		{
			Log.wtf("AS "+_tag, _obj);
		}
	}

	public static void logI(String _tag,String _obj)
	{
		isDebug();
	}
	public static void logW(String _tag,String _obj)
	{
		if (isDebug())
		{
			Log.w("AS "+_tag, _obj);
		}
	}

	/**
	 * The capture rectangle leaves out the safe-area insets and the banner. glReadPixels counts y
	 * from the bottom, so with a bottom banner the read starts above it. Example: raw 1080x2340,
	 * insets top 80 and bottom 40, banner 150 at the bottom. Then y=190 and
	 * height=2340-120-150=2070, ending at row 2260, just under the top inset. With a top banner, y
	 * stays 40 and the banner rows fall above the read.
	 */
	public void shareScreenshotInt(boolean share, boolean _shareApp_on_error)
	{
		Bitmap bitmap=null;
		File file =null;
		File dir=null;
		try
		{
			int y=m_safeAreaBottom;
			
			if (bannerPos()== BOTTOM)
			{
				y+=m_bannerHeight;
			}

			// create bitmap screen capture
	        bitmap = createBitmapFromGLSurface(m_safeAreaLeft,y,(m_rawWidth-(m_safeAreaRight+m_safeAreaLeft)),(m_rawHeight-(m_safeAreaTop+m_safeAreaBottom)-m_bannerHeight));
	        // A single file in the cache "images" directory, removed and rewritten on each call.
	        dir=new File(m_context.getCacheDir(), "images");
	        dir.mkdirs();
	        
            file=new File(dir, "screen2share.png");
            if (file.exists())
        	{
				file.delete();
        	}
            FileOutputStream fos= new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
	       
		}
		catch (Exception e)
		{
			showToast("Can not create screenshot for sharing :-(");
			if (_shareApp_on_error)
			{
				shareGame();
			}
			sendBug(e);
			return;
		}

		// Failures to widen read permission are only logged and do not stop sharing.
		try
		{
			if (!file.setReadable(true, false))
			{
				ASCore.logE(TAG, "can not change screenshot permission");
			}
			if (!dir.setReadable(true, false))
			{
				logE(TAG, "can not change images dir permission");
			}
		}
		catch(Exception e)
		{
			showToast("Can not create screenshot for sharing :-(");
			if (_shareApp_on_error)
			{
				shareGame();
			}
			sendBug(e);
			return;
		}

		// With share false the screenshot is only written to the file.
		if (!share)
		{
			return;
		}

		try
		{
			// The FileProvider authority is the app package name plus ".provider". The chooser
			// sends the PNG together with the social media share text.
			Uri screenshotUri = FileProvider.getUriForFile(m_context, m_context.getApplicationContext().getPackageName() + ".provider", file);
			
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("image/png");
	        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
	        intent.putExtra(Intent.EXTRA_TEXT, ASSocialMedia.getShareText());
	        m_context.startActivity(Intent.createChooser(intent, "Share photo"));
		}
		catch(Exception e)
		{
			showToast("Can not load screenshot for sharing :-(");
			if (_shareApp_on_error)
			{
				shareGame();
			}
			sendBug(e);
		}
	}
	
	/**
	 * glReadPixels reads from the GL context current on the calling thread, so this must run where
	 * the surface renders. The two int arrays of width*height pixels can raise OutOfMemoryError.
	 * That is an Error, not an Exception, so it passes through the catch here and in
	 * shareScreenshotInt. Read failures return null.
	 */
	public Bitmap createBitmapFromGLSurface(int x, int y, int curWidth, int curHeight) throws OutOfMemoryError
    {
            int bitmapBuffer[] = new int[curWidth * curHeight];
            int bitmapSource[] = new int[curWidth * curHeight];
            IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
            intBuffer.position(0);

            try
            {
                    GLES20.glReadPixels(x, y, curWidth, curHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
                    int offset1, offset2;
                    for (int i = 0; i < curHeight; i++)
                    {
                            offset1 = i * curWidth;
                            // Row i of the GL buffer becomes row height-1-i, because GL's origin
                            // is the bottom-left and Bitmap's is the top-left.
                            offset2 = (curHeight - i - 1) * curWidth;
                            for (int j = 0; j < curWidth; j++)
                            {
                                    // On a little-endian device each RGBA pixel reads as an ABGR
                                    // int. Swapping bits 0-7 with 16-23 gives ARGB: 0xFF0000FF,
                                    // opaque red read as ABGR, becomes 0xFFFF0000.
                                    int texturePixel = bitmapBuffer[offset1 + j];
                                    int blue = (texturePixel >> 16) & 0xff;
                                    int red = (texturePixel << 16) & 0x00ff0000;
                                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                                    bitmapSource[offset2 + j] = pixel;
                            }
                    }
            }
            catch (Exception e)
            {
                    sendBug(e);
                    return null;
            }
            return Bitmap.createBitmap(bitmapSource, curWidth, curHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Does nothing when social media was never initialized.
     */
    public static void shareGame()
    {
    	try
    	{
        	if (core.m_socialMedia!=null)
           		core.m_socialMedia.shareGame();
    	}
    	catch (Exception _e)
    	{
    		sendBug(_e);
    	}	
    }
	/**
	 * Uses the same fallback as shareScreenshotInt for exceptions that escape it: a toast, an
	 * optional app share, and a bug report.
	 */
	public static void shareScreenshot(boolean share,boolean _shareApp_on_error)
	{
		try
		{
			core.shareScreenshotInt(share, _shareApp_on_error);
		}
		catch (Exception _e)
		{
			core.showToast("Can not create screenshot for sharing :-(");
			if (_shareApp_on_error)
			{
				ASCore.shareGame();
			}
    		sendBug(_e);
    	}	
	}

	/**
	 * Stores the value and applies it at once through resetOrientation.
	 */
	public static void setScreenOrientation(int _orientation)
	{
		core.m_screenOrientation=_orientation;
		resetOrientation();
	}
	
	/**
	 * Playback is handed to ASTask.postToBackground. loop selects the looped variant.
	 */
	public static void playSound(int id,boolean loop)
	{
		try
		{
			if(m_soundManager!=null)
			{
				ASTask.postToBackground(()->
				{
					if (loop)
					{
						m_soundManager.playLoopedSound(id);
					}
					else
					{
						m_soundManager.playSound(id);
					}
				});
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}

	public static void pauseSound(int id)
	{
		try
		{
			if(m_soundManager!=null)
			{
				ASTask.postToBackground(()->m_soundManager.stopSound(id));
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}

	public static void stopSound(int id)
	{
		try
		{
			if(m_soundManager!=null)
			{
				ASTask.postToBackground(()->m_soundManager.stopSound(id));
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	/**
	 * Unlike the other sound calls, this one runs directly on the calling thread.
	 */
	public static void setSoundVolume(int _id,int _volume)
	{
		try
		{
			if(m_soundManager!=null)
			{
				m_soundManager.setVolume(_id, _volume);
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}

	/**
	 * Synchronous, so the caller gets the id back. Returns -1 if loading fails or the sound
	 * manager was not created yet (the NullPointerException is caught).
	 */
	public static int loadSound(String file_name)
	{
		try
		{
			return m_soundManager.loadSound(file_name);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
		return -1;
	}

	
	/**
	 * Handed to ASTask.postToBackground. playMusicInt ignores ids outside the list and slots
	 * nulled by destroy(). pause, stop and volume follow the same pattern.
	 */
	public static void playMusic(int id,boolean loop)
	{
		ASTask.postToBackground(()->playMusicInt(id,loop));
	}
	public static void playMusicInt(int id,boolean loop)
	{
		try
		{
			if (m_music.size() > id && id >= 0)
			{
				ASSound sound = m_music.get(id);
				if (sound!=null)
				{
					sound.start(loop);
				}
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	
	public static void pauseMusic(int id)
	{
		ASTask.postToBackground(()->pauseMusicInt(id));
	}
	public static void pauseMusicInt(int id)
	{
		try
		{
			if (m_music.size() > id && id >= 0)
			{
				ASSound sound = m_music.get(id);
				if (sound!=null)
				{
					sound.pause();
				}
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	
	public static void stopMusic(int id)
	{
		ASTask.postToBackground(()->stopMusicInt(id));
	}
	public static void stopMusicInt(int id)
	{
		try
		{
			if (m_music.size() > id && id >= 0)
			{
				ASSound sound = m_music.get(id);
				if (sound!=null)
				{
					sound.stop();
				}
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	
	public static void setMusicVolume(int _id,int music_volume)
	{
		ASTask.postToBackground(()->setMusicVolumeInt(_id,music_volume));
	}
	public static void setMusicVolumeInt(int id,int music_volume)
	{
		try
		{
			if (m_music.size() > id && id >= 0)
			{
				ASSound sound = m_music.get(id);
				if (sound!=null)
				{
					sound.setVolume(music_volume);
				}
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	
	/**
	 * The id is the index after appending: the third loaded music gets 2. Returns -1 when creating
	 * the ASSound fails.
	 */
	public static int loadMusic(String name)
	{
		try
		{
			m_music.add(new ASSound(name));
			return m_music.size()-1;
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
		return -1;
	}

    /**
     * The score methods forward to m_score. Exceptions are reported, and the boolean ones return
     * false.
     */
    public static boolean canShowScore()
    {
        try
        {
            return core.m_score.canShowScore();
        }
        catch (Exception _e)
        {
            sendBug(_e);
            return false;
        }
    }
	public static void showScore(String _id,boolean _value)
	{
		try
		{
			core.m_score.showScore(_id,_value);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
	}
	public static boolean setScore(String _id,long _score)
	{
		try
		{
			return core.m_score.setScore(_id,_score);
		}
		catch (Exception _e)
		{
			sendBug(_e);
			return false;
		}
	}
	public boolean setScore(String _id,long _score,boolean _value)
	{
		try
		{
			return m_score.setScore(_id,_score);
		}
		catch (Exception _e)
		{
			sendBug(_e);
			return false;
		}
	}
	public static void showAchievements()
	{
		try
		{
			core.m_score.showAchievements();
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
	}
	public static void unlockAchievement(String _id)
	{
		try
		{
			core.m_score.unlockAchievement(_id);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
	}
	public static void earnedAchievementPoints(int _points,String _id)
	{
		try
		{
			core.m_score.earnedAchievementPoints(_points,_id);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
	}
	/**
	 * Opens the store page through social media, doing nothing if it is not initialized.
	 */
	public void showStore()
	{
		try
		{
			if (m_socialMedia!=null)
				m_socialMedia.showMoreGames(true,false);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	/**
	 * Does not finish the activity. It hands a move-to-background step to ASTask.runUI, and that
	 * step is skipped during monkey testing.
	 */
	public static void exit()
	{
		try
		{
			if (core!=null && core.context()!=null)
			{
				ASTask.runUI(ASCore::moveToBackgroundImpl);
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	public static void showMoreGames()
	{
		try
		{
			if (core!=null && core.m_socialMedia!=null)
				core.m_socialMedia.showMoreGames(false,true);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	public static void showAbout()
	{
		try
		{
        	ASAbout.showAbout(core.m_context);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	public static String aboutText()
	{
		try
		{
        	return ASAbout.aboutText(core.m_context,false);
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
		return "Error while getting the info.";
	}
	public static void showRateDialog()
	{
		try
		{
			if (core.m_socialMedia!=null)
				core.m_socialMedia.showRateDialog();
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}	
	}
	public static void openPrivacyPolicy()
	{
		ASAbout.openPrivacyPolicy(core.m_context);
	}

	public static void openYouTube()
	{
		ASSocialMedia.openYouTube();
	}
	public static void openTiktok()
	{
		ASSocialMedia.openTiktok();
	}
	public static void openInstagram()
	{
		ASSocialMedia.openInstagram();
	}
	public static void openFacebook()
	{
		ASSocialMedia.openFacebook();
	}
	public static void openTwitter()
	{
		ASSocialMedia.openTwitter();
	}
	/**
	 * FLAG_ACTIVITY_FORWARD_RESULT and FLAG_ACTIVITY_SINGLE_TOP are set. If no app can open the
	 * link, the failure is logged and reported.
	 */
	public static void openLink(String _url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(_url));
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			core.m_context.startActivity(intent);
		}
		catch (Exception e)
		{
			logE(TAG, "Can not open link '"+_url+"'");
			sendBug(e);
		}
	}
	public static void showApp(String _package)
	{
		if (core!=null && core.m_context!=null)
		{
			String source="InApp";
			try
			{
				source=core.context().getApplicationContext().getPackageName().replace('.','_');
			}
			catch (Exception e)
			{}
			String referrer="&referrer=utm_source%3D"+source+"%26utm_medium%3DBanner";
			try
			{
				if (core.system()==ANDROID)
				{
					try
					{
						core.context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+_package+referrer)));
						return;
					}
					catch (Exception e)
					{}
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://pro.gamestudio.example?show="+_package+"&sys=android"));
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				core.context().startActivity(intent);
			}
			catch (Exception e)
			{
				Log.e(TAG, "error while rating", e);
				sendBug(e);
			}
		}
	}
	

	/**
	 * Loads a fullscreen ad only for users who have not paid.
	 */
	public static void loadInterstitial()
	{
		try
		{
			if (!isPayed())
				if (core.m_adManager != null)
					core.m_adManager.initFullScreenAd();
		}
		catch (Exception e)
		{
			sendBug(e);
		}

	}
	/**
	 * For users who have not paid, the ad manager is tried first, and the engine's own
	 * interstitials only when there is no ad manager. Paid users, and any exception, reach
	 * setInterstitialFinishedQueued, so the engine gets a finish signal even when no ad was shown.
	 */
	public static void showInterstitail()
	{
		try
		{
			if (!isPayed())
			{
				if (core.m_adManager != null)
				{
					core.m_adManager.showFullscreenAd();
					return;
				}
				if (ASNativeCore.hasASInterstitial())
				{
					core.showASInterstitial();
					return;
				}
				if (ASNativeCore.hasInAppInterstitial())
				{
					core.showInAppInterstitial();
				}
				return;
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		setInterstitialFinishedQueued();
	}
	public void showASInterstitial()
	{
		queueEvent(ASNativeCore::showASInterstitial);
	}
	public void showInAppInterstitial()
	{
		queueEvent(ASNativeCore::showInAppInterstitial);
	}

	public static void pay()
	{
		pay("");
	}
	/**
	 * The purchase flow starts only while isPayable is true and a payment manager exists.
	 */
	public static void pay(String _source)
	{
		try
		{
			if (isPayable())
			{
				if (core.m_paymentManager != null)
					core.m_paymentManager.getPro();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}

	public static void payOffer()
	{
		try
		{
			if (isPayable())
			{
				if (core.m_paymentManager != null)
					core.m_paymentManager.payOffer();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	public static void payCheapest()
	{
		try
		{
			if (isPayable())
			{
				if (core.m_paymentManager != null)
					core.m_paymentManager.getCheapestPro();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Static registration: it does not need core. Failures are only logged.
	 */
	public static void addCustomIAP(String _id,boolean _consumable)
	{
		try
		{
			ASPaymentManager.addCustomIAP(_id,_consumable);
		}
		catch (Exception e)
		{
			log(TAG, "error while adding custom iap");
		}
	}
	public static void payCustomIAP(String _id)
	{
		try
		{
			core.paymentManager().payCustomIAP(_id);
		}
		catch (Exception e)
		{
			log(TAG, "error while paying custom iap");
		}
	}

	/**
	 * Returns an empty string when the user is not payable, has no payment manager, or an error
	 * occurs.
	 */
	public static String getCheapestPrice()
	{
		try
		{
			if (!isPayable())
			{
				return "";
			}
			if (core.m_paymentManager != null)
				return core.m_paymentManager.getCheapestProPrice();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return "";
	}

	public void onKeyDown(int keyCode)
	{
		if(keyCode!=-1)
		{
			forwardKeyInput(keyCode,-1);
		}
	}
	
	public void onKeyUp(int keyCode)
	{
		if(keyCode!=-1)
		{
			forwardKeyInput(-1,keyCode);
		}
	}
	
	/**
	 * Any action not tested below keeps the initial 0.
	 */
	public void setInput(int rawX,int rawY, int _action,int id)
	{
		int savedAction=0;
		// DOWN and POINTER_DOWN map to 0, MOVE to 1; UP, POINTER_UP and CANCEL (a finger that leaves) to 2.
		if (_action==MotionEvent.ACTION_DOWN)
		{
			savedAction=0;
		}
		else if (_action==MotionEvent.ACTION_MOVE)
		{
			savedAction=1;
		}
		else if (_action==MotionEvent.ACTION_UP || _action==MotionEvent.ACTION_POINTER_UP || _action==MotionEvent.ACTION_CANCEL)
		{
			savedAction=2;
		}
		try
		{
			ASNativeCore.setPositionInput(rawX, rawY,savedAction,id);
		}
		catch(Exception _e)
		{
			sendBug(_e);
		}
	}

	public int system()
	{
		return SYSTEM;
	}
	
	public String appName()
	{
		return m_appName;
	}

	public ASView view()
	{
		if (m_context==null)
		{
			return null;
		}
		return m_context.view();
	}
	
	public ASActivity context()
	{
		return m_context;
	}

	public boolean isViewInitialized()
	{
		if (m_context==null)
		{
			return false;
		}
		return m_context.isViewInitialized();
	}

	public ASPaymentManager paymentManager()
	{
		return m_paymentManager;
	}

	public static ASBug bugSender()
	{
		return m_bugSender;
	}

	public static boolean isDebug()
	{
		return m_isDebug;
	}
	
	public static boolean isMonkey()
	{
		return m_isMonkey;
	}

	/**
	 * False before core exists, on systems other than ANDROID, without a payment manager, or on an
	 * exception.
	 */
	public static boolean isPayed()
	{
		try
		{
			if (core==null)
			{
				return false;
			}
			if (core.system()!= ANDROID)
			{
				return false;
			}
			if (core.m_paymentManager!=null)
			{
				return core.m_paymentManager.isPro();
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
		return false;
	}
	/**
	 * Same gates as isPayed, but with no try, so an exception from the payment manager reaches the
	 * caller.
	 */
	public static boolean isPlayPassUser()
	{
		if (core==null)
		{
			return false;
		}
		if (core.system()!= ANDROID)
		{
			return false;
		}
		if (core.m_paymentManager==null)
		{
			return false;
		}
		return core.m_paymentManager.isPlayPass();
	}

	/**
	 * Always false once paid. Otherwise it depends on whether the payment manager reports the pro
	 * product as available.
	 */
	public static boolean isPayable()
	{
		try
		{
			if (isPayed())
			{
				return false;
			}
			if (core.system()!=ANDROID)
			{
				return false;
			}
			if (core.m_paymentManager!=null)
			{
				return core.m_paymentManager.isProAvailable();
			}
		}
		catch (Exception _e)
		{
			sendBug(_e);
		}
		return false;
	}

	/**
	 * Computes the diagonal in inches from pixels over dpi on each axis, with 7.0 as the
	 * threshold. Example: 1200x1920 at 224 dpi gives 5.36 and 8.57 inches, a diagonal of 10.1, so
	 * true.
	 */
	public static boolean isTablet()
	{
		try
		{
			if (core==null)
			{
				return false;
			}
			if (core.context()==null)
			{
				return false;
			}
			DisplayMetrics metrics = new DisplayMetrics();
			core.context().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float yInches = metrics.heightPixels/metrics.ydpi;
			float xInches = metrics.widthPixels/metrics.xdpi;
			return Math.sqrt(yInches*yInches+xInches*xInches)>=7.0;
		}
		catch (Exception e)
		{
			log(TAG, "error while getting tablet mode?");
			return false;
		}
	}

	public static void preloadAds(boolean _preload)
	{
		ASAdManager.preloadAds=_preload;
	}
	public static void designForKids()
	{
	}
	public static void disableAgeDialog()
	{
	}

	/**
	 * Must run before init(), which hands these ids to the ASAdManager constructor.
	 */
	public static void setAdId(String ad_id,String fullscreen_ad_id,String ad_id_back,String fullscreen_ad_id_back)
	{
		core.m_adID=ad_id;
		core.m_fullscreenAdID=fullscreen_ad_id;
	
		core.m_adBackID=ad_id_back;
		core.m_fullscreenBackAdID=fullscreen_ad_id_back;
	}
	
	public static void setBannerPos(int pos)
	{
		core.m_bannerPos=pos;
	}

	public int bannerPos()
	{
		return m_bannerPos;
	}

	public static void showBanner()
	{
		try
		{
			core.setAdBannerVisibility(true,true);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	public static void hideBanner()
	{
		try
		{
			core.setAdBannerVisibility(false,true);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	public boolean adBannerVisibility()
	{
		return m_bannerVisibility;
	}
	/**
	 * A repeated value does nothing. _onCoreThread says whether the caller is already on the
	 * engine thread, so the banner height can go to the engine directly.
	 */
	public void setAdBannerVisibility(boolean _visible,boolean _onCoreThread)
	{
		if (m_bannerVisibility==_visible)
		{
			return;
		}
		m_bannerVisibility=_visible;
		setAdBannerVisibilityInternal(_visible,_onCoreThread);
	}
	/**
	 * Does not read m_bannerVisibility. The banner is shown only for users who have not paid;
	 * checkInit runs first while the game is drawing. When paid or hidden, the ad view is hidden
	 * and the height set to 0. Without an ad manager nothing changes.
	 */
	public void setAdBannerVisibilityInternal(boolean _visible,boolean _onCoreThread)
	{
		if (m_adManager!=null)
		{
			if (_visible && !isPayed())
			{
				try
				{
					if (m_context.isGameDrawing())
					{
						m_adManager.checkInit();
					}
				}
				catch (Exception e)
				{}
				m_adManager.hideAdView(false);
				setBannerHeight(m_adManager.bannerSize(),_onCoreThread);
				return;
			}
			m_adManager.hideAdView(true);
			setBannerHeight(0,_onCoreThread);
		}
	}
	/**
	 Sets the height of the banner area; passed directly to the native code when already on the core thread, else queued
	 */
	public void setBannerHeight(int height,boolean _onCoreThread)
	{
		// shareScreenshotInt reads the stored height to leave the banner out of captures.
		m_bannerHeight=height;
		if (_onCoreThread)
		{
			ASNativeCore.setBannerHeight(height);
			return;
		}
		queueEvent(()->ASNativeCore.setBannerHeight(height));
	}
	
	/**
	 * downsample loaded images on memory -> less quality
	 * use only (1,2,4)
	 */
	public static void setInSampleSize(int _size)
	{
		// Other values are ignored and the previous factor is kept.
		if (_size!=1 && _size!=2 && _size!=4)
		{
			return;
		}
		if (core!=null)
		{
			core.m_inSampleSize=_size;
			log(TAG, "App set InSampleSize to "+core.m_inSampleSize);
		}
	}
	public int safeAreaTop()
	{
		return m_safeAreaTop;
	}
	/**
	 * Adjust the base layouts to match possible non interactable areas
	 * @param _top
	 * @param _left
	 * @param _right
	 * @param _bottom
	 */
	public void setSafeArea(int _top,int _left,int _right,int _bottom)
	{
		Logger.logCall();
		// Unchanged insets return early, so cutout updates can call this as often as they like.
		if (m_safeAreaLeft==_left && m_safeAreaTop==_top && m_safeAreaRight==_right && m_safeAreaBottom==_bottom)
		{
			return;
		}

		m_safeAreaLeft=_left;
		m_safeAreaTop=_top;
		m_safeAreaRight=_right;
		m_safeAreaBottom=_bottom;

		if (m_screenOrientation== PORTRAIT && m_safeAreaTop>0 && m_context.view()!=null)
		{
			m_context.view().updateSystemUiVisibility();
		}
		// The raw size is saved and then zeroed so setScreenSize passes its equality check. It
		// then recomputes the usable size with the new insets and queues sizeChanged.
		int temp_raw_width=m_rawWidth;
		int temp_raw_height=m_rawHeight;
		m_rawWidth=0;
		m_rawHeight=0;
		setScreenSize(temp_raw_width,temp_raw_height);

		resetBanner();//resize the banner for new layout size

	}
	public int safeAreaBottom()
	{
		return m_safeAreaBottom;
	}
	/**
	 * True when any of the four insets is non-zero.
	 */
	public boolean hasSafeArea()
	{
		return (m_safeAreaLeft!=0 || m_safeAreaTop!=0||m_safeAreaRight!=0||m_safeAreaBottom!=0);
	}
	/**
	 * Does nothing without an activity. The work is handed to ASTask.runUI.
	 */
	public void updateDisplayCutouts()
	{
		Logger.logCall();
		try
		{
			if (m_context!=null)
			{
				ASTask.runUI(this::updateDisplayCutoutsImpl);
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Both steps have their own try, so the UI refresh still happens if reading the cutouts fails.
	 */
	private void updateDisplayCutoutsImpl()
	{
		try
		{
			updateDisplayCutoutsInternal();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			if (m_context.isViewInitialized() && view()!=null)
			{
				view().updateSystemUiVisibility();
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Only fullscreen activities read cutout insets, and only on API levels from P up to but not
	 * including VANILLA_ICE_CREAM; other levels keep the current safe area. Root window insets are
	 * null until the decor view is attached, so early calls change nothing.
	 */
	private void updateDisplayCutoutsInternal()
	{
		Logger.logCall();
		if (m_context!=null && m_context.isFullscreen())
		{
			int sdk=Build.VERSION.SDK_INT;
			if (sdk<Build.VERSION_CODES.VANILLA_ICE_CREAM && sdk>=Build.VERSION_CODES.P)
			{
				try
				{
					if (m_context.getWindow()!=null && m_context.getWindow().getDecorView().getRootWindowInsets()!=null)
					{
						DisplayCutout cutout=m_context.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
						if (cutout!=null)
						{
							int top=cutout.getSafeInsetTop();
							int bottom=cutout.getSafeInsetBottom();
							int left=cutout.getSafeInsetLeft();
							int right=cutout.getSafeInsetRight();
							log(TAG, "safe area left:"+left+", top:"+top+", right:"+right+", bottom:"+bottom);
							if (top!=m_safeAreaTop || bottom!=m_safeAreaBottom || left!=m_safeAreaLeft || right!=m_safeAreaRight)
							{
								setSafeArea(top,left,right,bottom);
							}
						}
					}
				}
				catch (Exception e)
				{
					sendBug(e);
					logE(TAG, "can't get display cutouts.");
				}
			}
		}
	}
	/**
	 * Called from setScreenSize on each size change. It skips paid users and a missing ad manager.
	 */
	public void resetInterstitial()
	{
		if (m_adManager!=null && !isPayed())
		{
			m_adManager.resetFullscreenAd();
		}
	}
	/**
	 * Rebuilds the banner in the activity layout at m_bannerPos. If the banner is visible, the new
	 * height goes to the engine through the queue.
	 */
	public void resetBanner()
    {
		Logger.logCall();
        if (m_adManager!=null && !isPayed())
        {
            m_adManager.resetBanner(m_context.layout(),m_bannerPos);

			if (m_bannerVisibility)
			{
				setBannerHeight(m_adManager.bannerSize(),false);
			}
        }
    }

	public static void startCam()
	{
		if(core!=null)
		{
			if(core.m_cam!=null)
	    	{
				ASTask.runUI(ASCore::startCamImpl);
	    	}
		}
	}
	/**
	 * Checks core and m_cam again, since this runs later than the check in startCam.
	 * stopCamOnUiImpl does the same.
	 */
	private static void startCamImpl()
	{
		if (core!=null)
    	{
			if(core.m_cam!=null)
        	{
				core.m_cam.startCam();
        	}
    	}
	}

	public static void stopCam()
	{
		if(core!=null)
		{
			if(core.m_cam!=null)
	    	{
	    		ASTask.runUI(ASCore::stopCamOnUiImpl);
	    	}
		}
	}

	private static void stopCamOnUiImpl()
	{
		if (core!=null)
    	{
			if(core.m_cam!=null)
        	{
				core.m_cam.stopCam();
        	}
    	}
	}

	/**
	 * The sensor calls use core without a null check. Failures are reported, and hasSensor returns
	 * false.
	 */
	public static boolean hasSensor()
	{
		try
		{
			if (core.m_sensor==null)
			{
				return false;
			}
			return core.m_sensor.hasSensor();
		}
		catch (Exception e)
		{
			sendBug(e);
			return false;
		}
	}
	public static void startSensor()
	{
		try
		{
			if (core.m_sensor==null)
			{
				return;
			}
			core.m_sensor.start();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	public static void stopSensor()
	{
		try
		{
			if (core.m_sensor==null)
			{
				return;
			}
			core.m_sensor.stop();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}

	/**
	 * No try here, unlike showConsentDialog, so a missing core or activity throws to the caller.
	 */
	public static boolean hasConsentDialog()
	{
		return core.m_context.hasConsentDialog();
	}
	public static void showConsentDialog()
	{
		try
		{
			core.m_context.showConsentDialog();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	
	/**
	 * The arguments are usable size, raw size, then insets in the order top, bottom, left, right.
	 */
	private void sendScreenSizeImpl()
	{
	    ASNativeCore.sizeChanged(m_width,m_height,m_rawWidth,m_rawHeight,m_safeAreaTop,m_safeAreaBottom,m_safeAreaLeft,m_safeAreaRight);
	}


	/**
	 * Example: raw 1080x2400 with top 100 and bottom 50 gives m_width=1080 and m_height=2250. The
	 * interstitial is reset before the engine is told about the new size through the queue.
	 */
	public void setScreenSize(int _rawWidth,int _rawHeight)
	{
		if (m_rawHeight==_rawHeight&&m_rawWidth==_rawWidth)
		{
			return;
		}
		m_rawWidth=_rawWidth;
		m_rawHeight=_rawHeight;

		m_height=m_rawHeight-(m_safeAreaTop+m_safeAreaBottom);
		m_width=m_rawWidth-(m_safeAreaLeft+m_safeAreaRight);
		resetInterstitial();

		log("RACE","ASNativeCore::setScreenSize");
		queueEvent(this::sendScreenSizeImpl);
	}

	/**
	 * Names the SharedPreferences file that every loadSetting/saveSetting uses. Changing it
	 * switches to another store.
	 */
	public static void setSettingName(String _name)
	{
		core.m_settingName=_name;
	}

	/**
	 * When the key is missing and _create_on_not_found is set, the default is written through
	 * apply() and returned. A value stored with another type makes getString throw
	 * ClassCastException, which is caught, and the default is returned.
	 */
	public static String loadSetting(String _name,String default_value, boolean _create_on_not_found)
	{
		try
		{
			if (core!=null)
			{

				if (core.m_context!=null)
				{
					SharedPreferences settings = core.m_context.getSharedPreferences(core.m_settingName, Context.MODE_PRIVATE);

					if(!settings.contains(_name))
					{
						if(_create_on_not_found)
						{
							saveSetting(_name,default_value);
						}
					}
					return settings.getString(_name,default_value);
				}
			}
		}
		catch (Exception e)
		{}
		
		return default_value;
	}
	public String loadSetting(String _name,String default_value)
	{
		return loadSetting(_name,default_value,false);
	}
	public static void saveSetting(String _name,String value)
	{
		try
		{
			if (core!=null)
			{

				if (core.m_context!=null)
				{
					SharedPreferences settings = core.m_context.getSharedPreferences(core.m_settingName, Context.MODE_PRIVATE);
					SharedPreferences.Editor settingEditor = settings.edit();
					settingEditor.putString(_name, value);
					settingEditor.apply();
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}

	/**
	 * A key written by saveSetting(double) is a float, so getInt throws ClassCastException. The
	 * float reader is then used and the result truncated toward zero: a stored 3.7 gives 3.
	 */
	public static int loadSetting(String _name,int default_value, boolean _create_on_not_found)
	{
		try
		{
			if (core!=null)
			{

				if (core.m_context!=null)
				{
					SharedPreferences settings = core.m_context.getSharedPreferences(core.m_settingName, Context.MODE_PRIVATE);

					if(!settings.contains(_name))
					{
						if(_create_on_not_found)
						{
							saveSetting(_name,default_value);
						}
					}

					return settings.getInt(_name,default_value);
				}
			}
		}
		catch(ClassCastException e)
		{
			return (int) core.loadSetting(_name,(double)default_value,_create_on_not_found);
		}
		catch (Exception e)
		{}
		
		return default_value;
	}
	public static int loadSetting(String _name,int default_value)
	{
		return loadSetting(_name,default_value,false);
	}

	public static void saveSetting(String _name,int value)
	{
		try
		{
			if (core!=null)
			{

				if (core.m_context!=null)
				{
					SharedPreferences settings = core.m_context.getSharedPreferences(core.m_settingName, Context.MODE_PRIVATE);
					SharedPreferences.Editor settingEditor = settings.edit();
					settingEditor.putInt(_name, value);
					settingEditor.apply();
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Stored as a float, which keeps about seven significant digits: 0.1 reads back as
	 * 0.10000000149011612.
	 */
	public void saveSetting(String _name,double value)
	{
		try
		{
			if (core==null || core.m_context==null)
			{
				return;
			}
			SharedPreferences settings = m_context.getSharedPreferences(m_settingName, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingEditor = settings.edit();
			settingEditor.putFloat(_name,(float)value);
			settingEditor.apply();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	public double loadSetting(String _name,double default_value)
	{
		return loadSetting(_name,default_value,false);
	}
	/**
	 * The default applies when the key is missing, when core or the activity is absent, or when
	 * the key holds another type, because getFloat's ClassCastException is caught.
	 */
	public double loadSetting(String _name,double default_value, boolean _create_on_not_found)
	{
		try
		{
			if (core==null || core.m_context==null)
			{
				return default_value;
			}
			SharedPreferences settings = m_context.getSharedPreferences(m_settingName, Context.MODE_PRIVATE);

			if(!settings.contains(_name))
			{
				if(_create_on_not_found)
				{
					saveSetting(_name,default_value);
				}
			}
			return settings.getFloat(_name, (float)default_value);
		}
		catch (Exception e)
		{}

		return default_value;
	}
	/**
	 Creates and adds a http request in the pool
	 @return[out] {int} unique id for the request, -1 on error
	 */
	public static int createHTTPRequest()
	{
		try
		{
			// Searches upward from 1 for the lowest free id, so ids freed by a delivered result
			// are reused. With 1, 2 and 4 in use, the new request gets 3.
			int i = 1;
			while (m_httpRequests.containsKey(i))
			{
				i++;
			}
			ASHttpRequest request = new ASHttpRequest(i);
			m_httpRequests.put(i, request);
			return i;
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return -1;
	}
	/**
	 Add a parameter value to a http request
	 @param [in] $_id the given id of the http request
	 @param [in] $_key the key of the parameter
	 @param [in] $_value the value of the parameter
	 */
	public static void addHTTPRequestData(int _id,String _key,String _value)
	{
		try
		{
			if (!m_httpRequests.containsKey(_id))
			{
				return;
			}
			ASHttpRequest request = m_httpRequests.get(_id);
			request.addValue(_key, _value);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 Downloads data from the given URL with the http request of the given id
	 @param [in] $_url String, the url to download from
	 @param [in] $_key, String the key to download the file to
	 */
	public static void downloadHTTPRequest(int _id,String _url,String _key)
	{
		try
		{
			if (!m_httpRequests.containsKey(_id))
			{
				return;
			}
			ASHttpRequest request = m_httpRequests.get(_id);
			request.download(_url, _key);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 send request with the given id to the given url
	 @param [in] $_id the given id of the http request
	 */
	public static void sendHTTPRequest(int _id,String _url)
	{
		try
		{
			if (!m_httpRequests.containsKey(_id))
			{
				return;
			}
			ASHttpRequest request = m_httpRequests.get(_id);
			request.send(_url);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 * Results for unknown ids are dropped. The entry is removed only after the engine has received
	 * the result, on the queued call.
	 */
	public static void forwardHTTPRequestResult(final int _id,final int _code,final String _value)
	{
		try
		{
			if (!m_httpRequests.containsKey(_id))
			{
				return;
			}
			queueEvent(()->forwardHTTPRequestResultImpl(_id,_code,_value));
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	private static void forwardHTTPRequestResultImpl(int _id,int _code,String _value)
	{
		ASNativeCore.HTTPRequestResult(_id,_code,_value);
		m_httpRequests.remove(_id);
	}
	
	
	private static void rewardedAdCallbackImpl(int _id,int _type,String _value0,int _value1)
	{
		ASNativeCore.rewardedAdCallback(_id, _type, _value0, _value1);
	}
	
	/**
	 * Queued, so the engine sees ad events through the view queue rather than on the ad library's
	 * callback thread.
	 */
	public static void rewardedAdCallback(int _id,int _type,String _value0,int _value1)
	{
		queueEvent(()->rewardedAdCallbackImpl(_id,_type,_value0,_value1));
	}
	/**
	 Creates a new rewarded ad
	 @return The numeric id to identify native the ad, -1 on error
	 */
	public static int rewardedAdCreate(String _id,String _data)
	{
		try
		{
			// The id is read before the increment: the first call returns 1, the next 2.
			int returnid = REWARD_AD_COUNTER;
			REWARD_AD_COUNTER++;
			ASRewardedAd ad = new ASRewardedAd(_id, _id, returnid,_data);
			m_rewardAds.put(returnid, ad);
			return returnid;
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return -1;
	}
	/**
	 Load the given rewarded ad with the given id
	 @param [in] $_id The native id to identify the rewarded ad
	 */
	public static void rewardedAdLoad(int _id)
	{
		try
		{
			if (!m_rewardAds.containsKey(_id))
			{
				return;
			}
			ASRewardedAd ad = m_rewardAds.get(_id);
			ad.load();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 opens the rewarded ad with the given id
	 @param [in] $_id The native id to identify the rewarded ad
	 */
	public static void rewardedAdShowAd(int _id)
	{
		try
		{
			if (!m_rewardAds.containsKey(_id))
			{
				return;
			}
			ASRewardedAd ad = m_rewardAds.get(_id);
			ad.open();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 shows a dialog for the rewarded ad with the given id
	 @param [in] $_id The native id to identify the rewarded ad
	 */
	public static void rewardedAdShowDlg(int _id, String _text)
	{
		try
		{
			if (!m_rewardAds.containsKey(_id))
			{
				return;
			}
			ASRewardedAd ad = m_rewardAds.get(_id);
			ad.show(_text);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	/**
	 check if the rewarded ad is successfully loaded
	 @param [in] $_id The native id to identify the rewarded ad
	 @return bool if the rewarded ad is loaded
	 */
	public static boolean rewardedAdIsLoaded(int _id)
	{
		try
		{
			if (!m_rewardAds.containsKey(_id))
			{
				return false;
			}
			ASRewardedAd ad = m_rewardAds.get(_id);
			return ad.isLoaded();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return false;
	}
	/**
	 delete rewarded ad
	 @param [in] $_id The native id to identify the rewarded ad
	 */
	public static void rewardedAdDelete(int _id)
	{
		try
		{
			if (!m_rewardAds.containsKey(_id))
			{
				return;
			}
			// Removes only the registry entry. Nothing is called on the ad itself.
			m_rewardAds.remove(_id);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}
	
	
	/**
	 * Each payment callback reaches the engine through runOnCore, the same queue that callCore
	 * uses.
	 */
	public void customIAPavailable(String _id,String _name, double _priceMicro)
	{
		runOnCore(()->customIAPavailableImpl(_id, _name,_priceMicro));
	}
	private static void customIAPavailableImpl(String _id,String _name, double _priceMicro)
	{
		ASNativeCore.customIAPavailable(_id, _name, _priceMicro);
	}
	public void customIAPisPayed(String _id)
	{
		runOnCore(()->sendCustomIAPisPayedImpl(_id));
	}
	private static void sendCustomIAPisPayedImpl(String id)
	{
		ASNativeCore.customIAPisPayed(id);
	}
	public void customIAPprocessPayment(String _id,Runnable _e)
	{
		runOnCore(()->customIAPprocessPaymentNativeImpl(_id,_e));
	}
	/**
	 * _e runs only when the engine accepts the payment for processing, and it runs in the same
	 * queued call.
	 */
	private static void customIAPprocessPaymentNativeImpl(String _id, Runnable _e)
	{
		if(ASNativeCore.customIAPprocessPayment(_id))
		{
			_e.run();
		}
	}
	public void customIAPprocessingFinish(String _id)
	{
		runOnCore(()->customIAPprocessingFinishNativeImpl(_id));
	}
	private static void customIAPprocessingFinishNativeImpl(String _id)
	{
		ASNativeCore.customIAPprocessingFinish(_id);
	}

	public static void setRewardedAdLoadedState(int id,boolean _loaded)
	{
		queueEvent(()->ASNativeCore.setRewardedAdLoadedState(id,_loaded));
	}
	
	/**
	 * Keeps the activity alive and only moves its task to the background. It does nothing during
	 * monkey tests.
	 */
	private static void moveToBackgroundImpl()
	{
		if (!ActivityManager.isUserAMonkey() && !isMonkey())
		{
			ASCore.core.m_context.moveTaskToBack(true);
		}
	}
	
	private static void pauseNativeImpl()
	{
		ASNativeCore.stop();
		log(TAG, "ASNativeCore stopped");
	}
	public void setOfferPrice(String _price)
	{
		queueEvent(()->ASNativeCore.setOfferPrice(_price));
	}
	public static void setNeededBannerHeight(int height)
	{
		queueEvent(()->ASNativeCore.setNeededBannerHeight(height));
	}
	
	public void setAdVisible(boolean visible)
	{
		queueEvent(()->ASNativeCore.setAdVisible(visible));
	}
	/**
	 * Uses the raw surface size. A square size counts as portrait, and so does the initial
	 * 600x800.
	 */
	public boolean isLandscape()
	{
		return m_rawWidth>m_rawHeight;
	}
	/**
	 * Starts from the store label. "Premium" replaces it when paid, and "PlayPass" when
	 * isPlayPassUser is also true. isPayed is false off ANDROID, so the other stores never report
	 * Premium.
	 */
	public String getAppType()
	{
		String appType="Play";
		try
		{
			if (system()== ASCore.AMAZON)
				appType="Amazon";
			else if (system()==ASCore.SAMSUNG)
				appType="Samsung";
			else if (system()==ASCore.HUAWEI)
				appType="Huawei";
			
			if (isPayed())
			{
				appType="Premium";
				if (isPlayPassUser())
				{
					appType="PlayPass";
				}
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return appType;
	}
	/**
	 * Copies the string map into a Bundle. It does nothing until analytics is initialized. A null
	 * map throws a NullPointerException, which is caught and logged.
	 */
	public static void sendFirebaseEvent(String _name,Map<String,String> _param)
	{
		try
		{
			if (core!=null && core.m_firebaseAnalytics!=null)
			{
				Bundle bundle = new Bundle();
				Set<Map.Entry<String, String>> entrySet = _param.entrySet();
				for (Map.Entry<String,String> entry:entrySet)
				{
					bundle.putString(entry.getKey(),entry.getValue());
				}
				core.m_firebaseAnalytics.logEvent(_name,bundle);
			}
		}
		catch (Exception _e)
		{
			logE(TAG, "sendFirebaseEvent Error");
		}
	}
	public static void sendFirebaseEventWithValue(String _name,Map<String,String> _param,double _value)
	{
		try
		{
			if (core!=null && core.m_firebaseAnalytics!=null)
			{
				Bundle bundle = new Bundle();
				Set<Map.Entry<String, String>> entrySet = _param.entrySet();
				for (Map.Entry<String,String> entry:entrySet)
				{
					bundle.putString(entry.getKey(),entry.getValue());
				}
				core.m_firebaseAnalytics.logEventWithValue(_name,bundle,_value);
			}
		}
		catch (Exception _e)
		{
			logE(TAG, "sendFirebaseEventWithValue Error");
		}
	}
	public static void sendFirebaseEventBundle(String _name,Bundle _param)
	{
		try
		{
			if (core!=null && core.m_firebaseAnalytics!=null)
			{
				core.m_firebaseAnalytics.logEvent(_name,_param);
			}
		}
		catch (Exception _e)
		{
			logE(TAG, "sendFirebaseEvent Error");
		}
	}
	
	/**
	 * Ignores null. Failures inside the bug sender are swallowed so that reporting never throws.
	 */
	public static void sendBug(Exception _e)
	{
		if (_e!=null)
		{
			try
			{
				m_bugSender.sendException(Thread.currentThread(), _e);
			}
			catch (Exception _ee)
			{}
		}
	}
	public static void sendError(String _error)
	{
		if (_error==null)
		{
			return;
		}
		m_bugSender.sendError(_error);
	}
	/**
	 * Total device RAM in bytes, or -1 without core, activity or memory info.
	 */
	public static long deviceMem()
	{
		try
		{
			if (ASCore.core==null)
			{
				return -1;
			}
			if (ASCore.core.m_context==null)
			{
				return -1;
			}
			ActivityManager actManager = (ActivityManager) ASCore.core.m_context.getSystemService(ASActivity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			return memInfo.totalMem;
		}
		catch (Exception _e)
		{
			logE(TAG, "Can't get device mem info");
		}
		return -1;
	}
	public static String appPackage()
	{
		String packageName="";
		try
		{
			if (ASCore.core==null)
			{
				return packageName;
			}
			if (ASCore.core.m_context==null)
			{
				return packageName;
			}
			packageName=ASCore.core.m_context.getApplicationInfo().packageName;
		}
		catch(Exception _e){}
		return packageName;
	}
	
	/**
	 * Returns 0 on any failure. On P and later the long version code is cast to int.
	 */
	public static int appVersion()
	{
		int appVersionCode=0;
		try
		{
			if (ASCore.core==null)
			{
				return appVersionCode;
			}
			if (ASCore.core.m_context==null)
			{
				return appVersionCode;
			}
			
			PackageInfo pInfo = ASCore.core.m_context.getPackageManager().getPackageInfo(ASCore.core.m_context.getApplicationInfo().packageName, 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				appVersionCode=(int)pInfo.getLongVersionCode();
			}
			else
			{
				appVersionCode=pInfo.versionCode;
			}
		}
		catch(Exception _e){}
		return appVersionCode;
	}
	public static String systemVersion()
	{
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	/**
	 * A name starting with "/" is checked on the file system and its result returned directly. Any
	 * other name is opened among the APK assets and the stream closed again. If the file check
	 * throws, the name falls through to the asset lookup.
	 */
	public static boolean assetsExists(String _name)
	{
		try
		{
			if (_name.startsWith("/"))
			{
				File f = new File(_name);
				return f.exists();
			}
		}
		catch(Exception _e)
		{
			sendBug(_e);
		}


		boolean hasAsset=true;
		InputStream stream=null;
		try
		{
			stream=core.m_context.getAssets().open(_name);
		}
		catch (Exception e)
		{
			hasAsset = false;
		}
		finally
		{
			if(stream!=null)
				try{stream.close();}catch (IOException e){e.printStackTrace();}
		}
		return hasAsset;
	}
	/**
	 * Also looks in the app's private "data" directory, which getDir creates if it is missing.
	 */
	public static boolean fileExists(String _name)
	{
		if (assetsExists(_name))
		{
			return true;
		}
		try
		{
			File dir = new ContextWrapper(core.context().getApplicationContext()).getDir("data", Context.MODE_PRIVATE);
			return new File(dir, _name).exists();
		}
		catch (Exception e)
		{
			logE(TAG, "Error while test for download file");
			return false;
		}
	}
	/**
	 * search for the file with an attached type extension in the assets, then in the downloaded data
	 */
	public static String getAssetsName(String _name)
	{
		// Searches when the name has no dot or does not exist as given. Extensions are tried in
		// the order listed and the first hit wins: "logo" with both logo.png and logo.jpg resolves
		// to logo.png. A hit in the data directory returns an absolute path, which the readers
		// below recognize by its leading "/". Otherwise the name is returned unchanged.
		if (!_name.contains(".") || !assetsExists(_name))
		{
			try
			{
				if (assetsExists(_name+".webp"))
					return _name+".webp";
				if (assetsExists(_name+".png"))
					return _name+".png";
				if (assetsExists(_name+".jpg"))
					return _name+".jpg";
				if (assetsExists(_name+".txt"))
					return _name+".txt";
				if (assetsExists(_name+".ogg"))
					return _name+".ogg";
				if (assetsExists(_name+".as3d"))
					return _name+".as3d";
				if (assetsExists(_name+".wav"))
					return _name+".wav";
				if (assetsExists(_name+".mp3"))
					return _name+".mp3";
				if (assetsExists(_name+".dat"))
					return _name+".dat";
				if (assetsExists(_name+".txt"))
					return _name+".txt";
				if (assetsExists(_name+".glsl"))
					return _name+".glsl";
			}
			catch (Exception e)
			{
				logE(TAG, "Error while getting assets list");
			}
			try
			{
				File dir = new ContextWrapper(core.context().getApplicationContext()).getDir("data", Context.MODE_PRIVATE);
				File file = new File(dir, _name);
				if (file.exists())
				{
					return file.getAbsolutePath();
				}
			}
			catch (Exception e)
			{
				logE(TAG, "Error while test for download file");
			}
		}
		return _name;
	}
	private static void initVibrator(Context context)
	{
		Logger.logCall();
		try
		{
			if (vibrator == null)
			{
				// When the device has no vibrator the field is reset to null and the engine is not
				// told anything.
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (!vibrator.hasVibrator())
				{
					vibrator = null;
				}
				else
				{
					ASNativeCore.setHasVibrator();
				}
			}
		}
		catch (Exception e)
		{}
	}
	/**
	 * The field acts only as an availability flag; the service is fetched again for the call. From
	 * API level O, VibrationEffect with the default amplitude is used. Failures are ignored.
	 */
	public static void vibrate(int milliseconds)
	{
		try
		{
			if (vibrator != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					VibrationEffect vibe = VibrationEffect.createOneShot(milliseconds,
							VibrationEffect.DEFAULT_AMPLITUDE);

					((Vibrator) ASCore.core.context().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibe);
				}
				else
				{
					((Vibrator) ASCore.core.context().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Never returns null: a missing file or any error gives an empty array.
	 */
	public static byte[] readBinFile(String _name)
	{
		try
		{
			return readBinFileInt(_name);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return new byte[0];
	}

	public static byte[] readBinFileInt(String _name)
	{
		_name=getAssetsName(_name);

		if (!assetsExists(_name))
		{
			logE(TAG, "File '"+_name+"' not found.");
			return new byte[0];
		}

		InputStream stream=null;
		try
		{
			// An existing file at that path is read first; otherwise the asset with the same name
			// is opened.
			File file = new File(_name);

			if (file.exists())
			{
				stream = new FileInputStream(file);
			}

			if (stream==null)
			{
				stream = core.m_context.getAssets().open(_name);
			}
			if (stream==null)
			{
				logAssert(TAG,"Can not load file '"+_name+"'");
				return new byte[0];
			}

			// The buffer size comes from available(), and a single read call fills it.
			int size=stream.available();
			byte[] buffer=new byte[size];
			stream.read(buffer);
			stream.close();
			return buffer;
		}
		catch (IOException e)
		{
			sendBug(e);
		}
		return new byte[0];
	}

	public static String readFile(String _name)
	{
		try
		{
			return readFileInt(_name);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return "";
	}
	/**
	 * Only names starting with "/" are opened from the file system; everything else comes from the
	 * assets.
	 */
	public static String readFileInt(String _name)
	{
		_name=getAssetsName(_name);//search for file with attached type extension
		
		if (!assetsExists(_name))
		{
			logE(TAG, "File '"+_name+"' not found.");
			return "";
		}

		InputStream stream=null;
		try
		{
			try
			{
				if(_name.startsWith("/"))
					stream = new FileInputStream(_name);
			}
			catch(Exception _e){sendBug(_e);}

			if (stream==null)
			{
				stream = core.m_context.getAssets().open(_name);
			}
			if (stream==null)
			{
				logAssert(TAG,"Can not load file '"+_name+"'");
				return "";
			}

			int size=stream.available();
			byte[] buffer=new byte[size];
			stream.read(buffer);
			stream.close();
			// Decoded with the platform default charset, UTF-8 on Android.
			return new String(buffer);
		}
		catch (IOException e)
		{
			sendBug(e);
		}
		return "";
	}
	public static ASImageData loadImage(String _name)
	{
		try
		{
			return loadImageInt(_name);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return new ASImageData();
	}
	/**
	 * inScaled is false so screen density does not rescale the image, and the decode honours
	 * m_inSampleSize. The file path is tried first, then the assets. Sides that are not powers of
	 * two are scaled up with nextN, and ASImageData keeps both sizes. Example: 300x200 with sample
	 * size 2 decodes to 150x100 and is padded to 256x128.
	 */
	public static ASImageData loadImageInt(String _name)
	{
		String assetsName=getAssetsName(_name);//search for file with attached type extension

		if (!assetsExists(assetsName))
		{
			logE(TAG,"Image '"+_name+"' not found.");
			return new ASImageData();
		}

		InputStream is=null;
		Bitmap bitmap=null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize=core.m_inSampleSize;

		try
		{
			if(assetsName.startsWith("/"))
				bitmap = BitmapFactory.decodeFile(assetsName,options);

		}
		catch(Exception _e){sendBug(_e);}

		if(bitmap==null)
		{
			try
			{
				is=ASCore.core.m_context.getAssets().open(assetsName);
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}
			catch(Exception _e)
			{
				// Asset failures for names containing "/com." return an empty image without a
				// report.
				if(!assetsName.contains("/com."))
				{
					sendBug(_e);
					logE(TAG,"Error while loading file"+_e.getMessage());
				}
				return new ASImageData();
			}
			finally
			{
				if(is!=null)
					try{is.close();}catch (IOException e){e.printStackTrace();}
			}
		}

		if (bitmap== null)
		{
			logE(TAG, "Could not load image '" + assetsName + "'.");
			return new ASImageData();
		}
		int img_width=bitmap.getWidth();
		int img_height=bitmap.getHeight();
		try
		{
			int newImgWidth = nextN(bitmap.getWidth());
			int newImgHeight = nextN(bitmap.getHeight());

			if (newImgWidth != bitmap.getWidth() || newImgHeight != bitmap.getHeight())
			{
				logE(TAG, "Image '" + _name + "' not PoT scale it from " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + newImgWidth + "x" + newImgHeight);
				bitmap = Bitmap.createScaledBitmap(bitmap, newImgWidth, newImgHeight, true);
			}
		}
		catch (Exception e)
		{
			sendBug(e);
			return new ASImageData();
		}
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pixels=new int[width*height];

		// getPixels yields ARGB ints, row by row. The bitmap is recycled once they are copied.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// recycle the already used bitmap
		bitmap.recycle();
		return new ASImageData(pixels,width,height,img_width,img_height);
	}
	public static ASImageData loadTextTexture(String _text,int _width,int _height,int _textSize)
	{
		try
		{
			return loadTextTextureInt(_text,_width,_height,_textSize);
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		return new ASImageData();
	}
	/**
	 * Draws white bold text, wrapped at _width, onto a transparent bitmap of exactly the requested
	 * size, with no power-of-two padding. Null or empty text returns an empty image.
	 */
	public static ASImageData loadTextTextureInt(String _text,int _width,int _height,int _textSize)
	{
		if (_text==null)
		{
			return new ASImageData();
		}
		if (_text.length()==0)
		{
			return new ASImageData();
		}
		Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(_textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		Layout layout = new StaticLayout(_text, paint, _width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		// center the text vertically
		canvas.translate(0.0f, (_height - layout.getHeight()) / 2.0f);
		layout.draw(canvas);
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pixels=new int[width*height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		return new ASImageData(pixels,width,height,width,height);
	}
	/**
	 * Smallest power of two not below w, and 1 for w of 1 or less: 300 gives 512, 512 stays 512.
	 */
	public static int nextN(int w)
	{
		int n=1;
		while (n<w)
			n*=2;
		return n;
	}

	public static void uncaughtExceptionInternal(String name, String exception, boolean _fatal)
	{
		ASBug.uncaughtExceptionInternal(name, exception,_fatal);
	}
	public ASFirebase firebaseAnalytics()
	{
		return m_firebaseAnalytics;
	}
	/**
	 * Falls back to "en" only when the locale lookup throws.
	 */
	public static String defaultLanguage()
	{
		try
		{
			return Locale.getDefault().getLanguage();
		}
		catch (Exception _e)
		{ }
		logD(TAG, "Can not get default language.");
		return "en";
	}
	public static String country()
	{
		try
		{
			return Locale.getDefault().getCountry();
		}
		catch (Exception _e)
		{ }
		return "";
	}

	/**
	 * The translucent theme is used only for a fullscreen activity whose top inset is already
	 * known to be above 0. Before the insets are read, the fullscreen theme is returned.
	 */
	public static int getDefaultTheme()
	{
		Logger.logCall();
		try
		{
			if(core!=null && core.m_context!=null && core.m_context.isFullscreen() && core.m_safeAreaTop>0)
			{
				return android.R.style.Theme_DeviceDefault_Light_NoActionBar_TranslucentDecor;
			}
		}
		catch (Exception e)
		{
			logD(TAG,"Can not identify theme");
		}
        return android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
    }

	public static void setSystemBarsColor(boolean inverse)
	{
		if (core!=null && core.context()!=null)
		{
			core.context().setSystemBarsColor(inverse);
		}
	}

	/**
	 * Wraps the runnable so exceptions go to sendBug. Before the view is initialized, or if
	 * queueing throws, it runs right away on the calling thread, so callers cannot rely on which
	 * thread runs it. Without core it is dropped.
	 */
	public static void callCore(Runnable _runnable)
	{
		if (core==null)
		{
			return;
		}
		Runnable runnable=wrapWithErrorHandler(_runnable);
		if (core.isViewInitialized() && core.view()!=null)
		{
			try
			{
				core.view().queueEvent(runnable);
				return;
			}
			catch (Exception e)
			{
				runnable.run();
				return;
			}
		}
		runnable.run();
	}
	public static void queueEvent(Runnable _runnable)
	{
		callCore(_runnable);
	}
	/**
	 * Ignores null, then behaves like callCore.
	 */
	public void runOnCore(Runnable _runnable)
	{
		if (_runnable==null)
		{
			return;
		}
		callCore(_runnable);
	}
	public static Runnable wrapWithErrorHandler(Runnable _runnable)
	{
		return ()->
		{
			try
			{
				_runnable.run();
			}
			catch (Exception e)
			{
				sendBug(e);
			}
		};
	}

	public void updatePro()
	{
		runOnCore(this::updateProInternal);
	}
	/**
	 * Once paid, m_bannerVisibility is cleared to match the hidden banner, and the height sent to
	 * the engine becomes 0. The UI refresh is handed on afterwards.
	 */
	public void updateProInternal()
	{
		ASNativeCore.setIsPayed(isPayed());
		ASNativeCore.updatePro();
		try
		{
			if (isPayed())
			{
				m_bannerVisibility=false;
				setAdBannerVisibilityInternal(false,false);
			}
		}
		catch (Exception e)
		{
			sendBug(e);
		}
		try
		{
			updateNavigationAndStatusbarVisibility();
		}
		catch (Exception e)
		{
			sendBug(e);
		}
	}

    /**
     * Packs the date as (year-2000)*10000 + month*100 + day. Years before 2000 count as 0. For
     * example, year offset 5, month 11, day 9 gives 50000+1100+9=51109.
     */
    public int dayID()
    {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;//months count from 0
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int tempYear = year - 2000;
		if (tempYear < 0)
		{
			tempYear = 0;
		}

		tempYear = tempYear * 10000;
		month = month * 100;

		return tempYear + month + day;
	}
	public int days(int _day_id0, int _day_id1)
	{
		try
		{
			// 51109 decodes to year 2005, month 11 and day 9. Both calendars keep the time of day
			// from getInstance, so that part nearly cancels in the difference. Calendar is
			// lenient, so a month of 0 rolls back into December of the previous year.
			int year0 = _day_id0 / 10000 + 2000;
			int month0 = (_day_id0 % 10000) / 100;
			int day0 = (_day_id0 % 100);
			int year1 = _day_id1 / 10000 + 2000;
			int month1 = (_day_id1 % 10000) / 100;
			int day1 = (_day_id1 % 100);

			// day ids store months counted from 1, Calendar counts from 0
			Calendar calendar0 = Calendar.getInstance();
			calendar0.set(year0, month0 - 1, day0);

			Calendar calendar1 = Calendar.getInstance();
			calendar1.set(year1, month1 - 1, day1);

			// The difference is absolute, so argument order does not matter. It is rounded to
			// whole days, as a day across a daylight saving change has 23 or 25 hours.
			long diff = Math.abs(calendar0.getTimeInMillis() - calendar1.getTimeInMillis());
			return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
		}
		catch (Exception e)
		{
			sendBug(e);
			return 0;
		}

	}
}
