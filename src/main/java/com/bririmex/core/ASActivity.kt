/*
 * Hosts the game's single Android activity: it builds the native core, runs the
 * notification-permission and ad-consent steps, and then creates the OpenGL view that draws the
 * game. onCreate creates ASCore and posts setupNotifications. That step leads through the
 * permission request to checkConsent, which ends in consentCheckFinished, where consent is applied
 * and ads are initialised. A five-second timer posted at the start of the consent check calls
 * startGame, which runs the core's init steps on an IO thread and then attaches ASView and
 * ASRenderer on the UI thread. The lifecycle overrides forward to ASCore.core and set the
 * renderer's wait-for-resume flag, so drawing stops between stop or pause and the next resume.
 */
package com.bririmex.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

class ASActivity : AppCompatActivity() {

    /**
     * Registered in a property initializer so the launcher exists before the activity is started,
     * as the result API requires; the grant result goes to AdEventListener.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), AdEventListener(this))

    /**
     * Each of these three flags is flipped by getAndSet, so its guarded method body runs at most
     * once per activity instance, even if several paths call it.
     */
    private val isStartGameCalled = AtomicBoolean(false)
    private val isConsentCheckFinishedCalled = AtomicBoolean(false)
    private val isCheckConsentCalled = AtomicBoolean(false)

    /**
     * Set only inside checkConsentInt after the monkey check, so readers must test isInitialized,
     * as hasConsentDialog does.
     */
    private lateinit var m_consentInformation: ConsentInformation
    /**
     * Read from a resource in onCreate; appIsLoaded uses it to decide whether to reset the
     * orientation.
     */
    @JvmField
    var allowAllOrientations: Boolean = false
    var isFullscreen: Boolean = false
    /**
     * Loaded from the saved "passed_consent_check" setting in onCreate and set to true once
     * consentCheckFinished runs.
     */
    var m_consentCheckPassed: Boolean = false
    /**
     * Set to this in onCreate and handed to the ASCore constructor.
     */
    var m_context: ASActivity? = null
    var m_gameController: ASGameController = ASGameController()
    /**
     * Filled from the launch intent's "notification_id" extra; it stays empty when the extra is
     * absent.
     */
    private var m_notificationId = ""
    var m_relativeLayout: RelativeLayout? = null
    var m_renderer: ASRenderer? = null
    @JvmField
    var m_view: ASView? = null

    val notificationId: String
        get() = this.m_notificationId

    /**
     * Every branch either reaches checkConsent at once or launches the permission request. Consent
     * checking then waits for the permission result, so that dialog is never shown at the same
     * time as the consent form.
     */
    private fun checkAndRequestNotificationPermission() {
        Logger.logCall()
        if (!this.applicationContext.resources.getBoolean(R.bool.enable_notifications)) {
            this.checkConsent()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Runtime notification permission exists only from API 33, so older devices and
            // devices that have already granted it skip the request.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            } else {
                this.checkConsent()
            }
        } else {
            this.checkConsent()
        }
    }

    /**
     * Runs on the UI thread through ASTask.runUI, because window insets may only be changed there;
     * it is called again on every window focus gain, since the bars can reappear.
     */
    private fun hideSystemUI() {
        ASTask.runUI({
            Logger.logCall()
            ASCore.log("ASActivity", "hideSystemUI")
            // Lets the content draw behind the system bars, so hiding them leaves no empty strips.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val decorView = window.decorView

                // The compat controller picks the implementation for the running version.
                val insetsController = WindowCompat.getInsetsController(window, decorView)
                insetsController.hide(WindowInsets.Type.systemBars())
                // The bars stay hidden and show only briefly when the user swipes from an edge.
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                LegacyUI.hideSystemUI(window)
            }
        })
    }

    /**
     * Only when all orientations are allowed does the orientation get reset; otherwise nothing
     * happens.
     */
    fun appIsLoaded() {
        if (this.allowAllOrientations) {
            ASTask.runUI({
                ASCore.resetOrientation()
            })
        }
    }

    fun checkConsent() {
        // The first caller wins; later calls from the permission result, a failed permission
        // request or the monkey path are dropped.
        if (!this.isCheckConsentCalled.getAndSet(true)) {
            this.runOnUiThread { checkConsentInt() }
        }
    }

    /**
     * Consent results reach consentCheckFinished on one of several paths: monkey mode, a status of
     * NOT_REQUIRED, ads already allowed from an earlier session, the form callback, or an
     * exception. Only the first of these calls takes effect.
     */
    fun checkConsentInt() {
        Logger.logCall()
        ASCore.log("ASConsentCheck", "check consent")
        // The fallback runnable runs on the main looper, so startGame is posted from the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        var fallbackRunnable: Runnable? = null

        fun cancelFallback() {
            val runnable = fallbackRunnable
            if (runnable != null) {
                handler.removeCallbacks(runnable)
            }
        }

        // starts the game anyway if the consent flow does not finish in time
        fun startFallback() {
            // Apart from the form's re-arming, this posted runnable is the only call to startGame
            // in this class. The game view therefore appears about 5000 ms after the consent check
            // begins or after the form closes.
            val runnable = Runnable { startGame() }
            fallbackRunnable = runnable
            handler.postDelayed(runnable, 5000L)
        }

        // Armed before any consent call, so a hang or exception below still starts the game.
        startFallback()
        try {
            if (ASCore.isMonkey()) {
                consentCheckFinished(ConsentInformation.ConsentStatus.NOT_REQUIRED)
                return
            }
            val consentInformation = UserMessagingPlatform.getConsentInformation(this)
            this.m_consentInformation = consentInformation
            // With consent not required, no form or info update is needed.
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                consentCheckFinished(ConsentInformation.ConsentStatus.NOT_REQUIRED)
                return
            }
            this.m_consentInformation.requestConsentInfoUpdate(this, ConsentRequestParameters.Builder().build(), {
                // The timer is stopped while the form may be on screen, so the game does not start
                // underneath it. It is re-armed once the form is done. cancelFallback
                // removes only the most recently posted runnable.
                cancelFallback()
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError ->
                    if (formError != null) {
                        ASCore.log("ASConsentCheck", String.format("%s: %s", formError.errorCode, formError.message))
                    }
                    startFallback()
                    consentCheckFinished(this.m_consentInformation.consentStatus)
                }
            }, AdEventListener(this))
            // The update request is asynchronous, so this check runs at once with the state stored
            // from an earlier session; if ads can already be requested, the check finishes now and
            // the later callback's call is ignored by the guard.
            if (this.m_consentInformation.canRequestAds()) {
                consentCheckFinished(this.m_consentInformation.consentStatus)
            }
        } catch (e: Exception) {
            ASCore.sendBug(e)
            // Any exception is treated as consent not required, so ad setup still runs.
            consentCheckFinished(ConsentInformation.ConsentStatus.NOT_REQUIRED)
        }
    }

    /**
     * Runs its body once. It records that the check passed, reloads the banner the first time it
     * passes on this install, works out both consent flags, and then hands them to ASAdManager
     * before AdMob is initialised.
     */
    fun consentCheckFinished(consentStatus: Int) {
        if (this.isConsentCheckFinishedCalled.getAndSet(true)) {
            return
        }
        Logger.logCall()
        try {
            // The previous value comes from the saved setting, so the banner reload happens only
            // on the first pass ever, not on every launch.
            val wasConsentCheckPassed = this.m_consentCheckPassed
            this.m_consentCheckPassed = true
            ASCore.saveSetting("passed_consent_check", 1)
            if (!wasConsentCheckPassed) {
                ASCore.core.m_adManager.reloadBanner(true)
            }
        } catch (e: Exception) {
            ASCore.log("ASActivity", "error updating consent state")
        }
        // Stays false if evaluating the status throws.
        var consentGiven = false
        try {
            // NOT_REQUIRED and OBTAINED count as consent. UNKNOWN and REQUIRED do not.
            consentGiven = ASCore.isMonkey() || consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentStatus == ConsentInformation.ConsentStatus.OBTAINED
        } catch (e: Exception) {
            ASCore.log("ASActivity", "Error while processing consent status")
        }
        // evaluate the IAB GPP values stored in the default shared preferences
        var gppConsent = true
        try {
            // This file name is the default shared preferences file, where IAB keys are stored.
            val sharedPreferences = this.getSharedPreferences(this.applicationContext.packageName + "_preferences", Context.MODE_PRIVATE)
            // Both values are read as nullable; a missing key yields null rather than an
            // exception.
            val gppSid = sharedPreferences.getString("IABGPP_GppSID", null)
            val gppString = sharedPreferences.getString("IABGPP_HDR_GppString", null)
            // Any section ID other than "7", null included, gives false; with "7" and a null or
            // empty string, the flag stays true.
            if (gppSid != "7") {
                gppConsent = false
            } else if (!gppString.isNullOrEmpty()) {
                // Only this one fixed string gives false when the section ID matches; any other
                // non-empty string gives true.
                gppConsent = gppString != "DBABL~BVQqAAAAAg"
            }
        } catch (e: Exception) {
            gppConsent = false
            ASCore.log("ASActivity", "Error while processing consent status: ${e.message}")
        }
        // Both flags are applied before initAdMob, so ad setup starts with the consent state
        // already set.
        ASAdManager.applyConsent(consentGiven, gppConsent)
        ASCore.core.initAdMob()
    }

    fun consentCheckPassed(): Boolean {
        return this.m_consentCheckPassed
    }

    /**
     * Shared resume logic: resumes the GL view and core, then clears the renderer's wait flag, but
     * only when a core exists.
     */
    fun coreOnResume() {
        Logger.logCall()
        try {
            if (this.isViewInitialized()) {
                this.m_view?.onResume()
                // Delayed by 1000 ms so that the system bar state is reapplied after resume, when
                // the window has settled.
                ASTask.runUIDelayed({
                    try {
                        ASCore.logV("ASActivity", "onResume updateSystemUiVisibility")
                        m_view?.updateSystemUiVisibility()
                    } catch (e: Exception) {
                        ASCore.sendBug(e)
                    }
                }, 1000L)
            }
            ASCore.logV("ASActivity", "GLSurfaceView resumed")
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }
        if (ASCore.core != null) {
            ASCore.core.resume()
            this.m_renderer?.setWaitForResume(false)
        }
    }

    /**
     * The wait flag is set before the core starts; it is cleared only in coreOnResume or
     * startGame.
     */
    fun coreOnStart() {
        Logger.logCall()
        this.m_renderer?.setWaitForResume(true)
        if (ASCore.core != null) {
            ASCore.core.start()
        }
    }

    fun gameController(): ASGameController {
        return this.m_gameController
    }

    /**
     * Called from startGame in fullscreen mode; the listener receives the cutout insets.
     */
    fun getSafeArea() {
        Logger.logCall()
        this.m_view?.setOnApplyWindowInsetsListener(WindowInsetsListener())
        // Posted so that insets are requested from the view's own queue after it has been added to
        // the layout.
        this.m_view?.post { m_view?.requestApplyInsets() }
    }

    /**
     * False until checkConsentInt has stored the consent information, for example in monkey mode.
     */
    fun hasConsentDialog(): Boolean {
        return ::m_consentInformation.isInitialized && this.m_consentInformation.isConsentFormAvailable
    }

    /**
     * False when no renderer exists yet, that is, before startGame has run on the UI thread.
     */
    fun isGameDrawing(): Boolean {
        val renderer = this.m_renderer

        return renderer != null && renderer.isDrawing()
    }

    fun isViewInitialized(): Boolean {
        return this.m_view != null
    }

    fun layout(): RelativeLayout? {
        return this.m_relativeLayout
    }

    /**
     * Rotation can move the cutout, so the cutouts are read again; the banner is reset when the
     * core reports no safe area.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.logCall()
        ASCore.log("ASActivity", "onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        if (ASCore.core != null) {
            ASCore.core.updateDisplayCutouts()
            if (!ASCore.core.hasSafeArea()) {
                ASCore.core.resetBanner()
            }
        }
    }

    /**
     * Order matters here: the theme and window features come before setContentView, the native app
     * loads before ASCore is created, and notifications and consent are started last on the UI
     * thread.
     */
    public override fun onCreate(bundle: Bundle?) {
        Logger.logCall()
        ASCore.updateDebugState(this)
        ASCore.logV("AS ASActivity", "onCreate()", true)
        super.onCreate(bundle)
        // A core that already exists in this process at creation time triggers a full restart. The
        // app is relaunched as a new task with the same extras, and the process exits 100 ms
        // later. If any step throws, the bug is reported and normal setup continues.
        if (ASCore.core != null) {
            try {
                ASCore.logV("AS ASActivity", "restart app", true)
                val extras = getIntent().getExtras()
                // Throws if the package has no launch intent; the catch below then lets creation
                // go on.
                val launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName())!!
                val restartIntent = Intent.makeRestartActivityTask(launchIntentForPackage.component)
                if (extras != null) {
                    restartIntent.putExtras(extras)
                }
                startActivity(restartIntent)
                // The short delay gives startActivity time to hand off the restart intent before
                // the process is killed.
                Handler(Looper.getMainLooper()).postDelayed({ exitProcess(0) }, 100L)
                return
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
        }
        this.m_context = this
        try {
            ASCore.bugSender()?.setAppData(this)
        } catch (e: Exception) {
            ASCore.logV("ASActivity", "can't init bug tracker", true)
        }
        // Read once here; it is later used only by appIsLoaded.
        this.allowAllOrientations = this.resources.getBoolean(R.bool.allow_all_screen_orientations)
        try {
            if (this.resources.getBoolean(R.bool.IS_FULLSCREEN)) {
                this.isFullscreen = true
                // The theme and FEATURE_NO_TITLE must be set before setContentView below.
                this.setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
                this.requestWindowFeature(Window.FEATURE_NO_TITLE)
                this.switchToFullscreen()
            } else {
                this.isFullscreen = false
                this.setTheme(android.R.style.Theme_NoTitleBar)
            }
        } catch (e: Exception) {
            ASCore.logV("ASActivity", "can't update title bar", true)
            ASCore.sendBug(e)
        }
        try {
            val notificationIdExtra = this.getIntent().getStringExtra("notification_id")
            if (notificationIdExtra != null) {
                this.m_notificationId = notificationIdExtra
            }
        } catch (e: Exception) {
            ASCore.logV("ASActivity", "can't get notification_id")
        }
        // The logo shown here acts as the loading screen until startGame hides it.
        this.setContentView(R.layout.as_main)
        this.m_relativeLayout = this.findViewById(R.id.main_layout)
        val logoView = this.findViewById<ImageView>(R.id.logoView)
        val displayMetrics = this.resources.displayMetrics
        // A third of the shorter screen side, used for both width and height; for example, a 1080
        // by 2400 display gives 1080 / 3 = 360 px.
        val logoSize = kotlin.math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 3
        val layoutParams = logoView.layoutParams
        layoutParams.width = logoSize
        layoutParams.height = logoSize
        logoView.layoutParams = layoutParams
        ASNativeCore.loadApp()
        ASCore.logV("AS ASActivity", "load core")
        val core = ASCore(this.m_context)
        ASCore.core = core
        core.init()
        if (this.isFullscreen) {
            this.hideSystemUI()
        }
        // Stored as 1 by consentCheckFinished; any other value, including the default 0, reads as
        // not passed.
        this.m_consentCheckPassed = ASCore.loadSetting("passed_consent_check", 0) == 1
        // Posted rather than called directly, so the permission and consent flow starts after
        // onCreate returns.
        this.runOnUiThread { setupNotifications() }
        // While the game view exists, back presses go to the game as a key event. Before then, the
        // callback disables itself and dispatches again so that the default back handling runs,
        // and then it enables itself again.
        this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                try {
                    if (!this@ASActivity.isViewInitialized()) {
                        // Disabling first stops the re-dispatch from reaching this same callback
                        // and looping.
                        if (this.isEnabled) {
                            this.isEnabled = false
                            this@ASActivity.onBackPressedDispatcher.onBackPressed()
                            this.isEnabled = true
                            return
                        }
                        return
                    }
                    Logger.logCall()
                    // The back press is forwarded as a KEYCODE_BACK ACTION_UP event with zero
                    // times, repeat and meta state.
                    this@ASActivity.m_view?.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0))
                } catch (e: Exception) {
                    ASCore.log("ASActivity", "error handle back key")
                }
            }
        })
    }

    /**
     * The core is destroyed before the ASTask machinery is torn down, and the renderer is told to
     * wait in case it is still drawing.
     */
    public override fun onDestroy() {
        Logger.logCall()
        ASCore.log("ASActivity", "onDestroy()")
        if (ASCore.core != null) {
            ASCore.core.destroy()
        }
        this.m_renderer?.setWaitForResume(true)
        ASTask.destroy()
        super.onDestroy()
    }

    /**
     * The game controller gets the first chance at joystick and other generic motion; the event
     * falls through to the default handling only if the controller does not consume it or it
     * throws.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        Logger.logCall()
        try {
            if (this.m_gameController.onGenericMotionEvent(event)) {
                return true
            }
        } catch (e: Exception) {
            ASCore.log("ASActivity", "onGenericMotionEvent exception")
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * A true result from the game controller consumes the key; otherwise the default activity
     * handling applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Logger.logCall()
        return this.m_gameController.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Logger.logCall()
        return this.m_gameController.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    /**
     * The renderer is told to wait before the GL view pauses, so no frame is drawn while the
     * surface is going away.
     */
    public override fun onPause() {
        Logger.logCall()
        ASCore.log("ASActivity", "onPause()")
        super.onPause()
        try {
            this.m_renderer?.setWaitForResume(true)
            this.m_view?.onPause()
            ASCore.logV("ASActivity", "GLSurfaceView paused")
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }
        if (ASCore.core != null) {
            ASCore.core.pause()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Logger.logCall()
        // The core may claim the result; the default handling runs only when there is no core or
        // it returns false.
        if (ASCore.core == null || !ASCore.core.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    public override fun onResume() {
        Logger.logCall()
        ASCore.log("ASActivity", "onResume()")
        super.onResume()
        coreOnResume()
        // Records the time of each resume in AppPrefs under "as_notification_last_used".
        saveLastUsedDate()
    }

    public override fun onStart() {
        Logger.logCall()
        ASCore.log("ASActivity", "onStart()")
        super.onStart()
        coreOnStart()
    }

    /**
     * The core stops before the superclass call, and the renderer is held until the next resume.
     */
    public override fun onStop() {
        Logger.logCall()
        ASCore.log("ASActivity", "onStop()")
        if (ASCore.core != null) {
            ASCore.core.stop()
        }
        this.m_renderer?.setWaitForResume(true)
        super.onStop()
    }

    /**
     * Focus returns after dialogs and the consent form, and the bars are hidden again each time.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.logCall()
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            this.hideSystemUI()
        }
    }

    /**
     * The default of -1 means now; any value of 0 or more is stored as given, so 0 is saved as 0.
     */
    private fun saveLastUsedDate(timestamp: Long = -1) {
        var usedDate = timestamp
        // Only negative values are replaced with the current time.
        if (usedDate < 0) {
            usedDate = System.currentTimeMillis()
        }
        Logger.logCall()
        val editor = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
        editor.putLong("as_notification_last_used", usedDate)
        editor.apply()
    }

    /**
     * Does nothing unless notifications are enabled in resources.
     */
    private fun scheduleDailyWorker() {
        Logger.logCall()
        if (this.applicationContext.resources.getBoolean(R.bool.enable_notifications)) {
            try {
                try {
                    // initialize the work manager only if no instance exists yet
                    if (!WorkManager.isInitialized()) {
                        // WorkManager.initialize fails if an instance already exists, so it runs
                        // only when none has been set up.
                        WorkManager.initialize(this, androidx.work.Configuration.Builder().build())
                    }
                } catch (e: Exception) {
                    ASCore.sendBug(e)
                    ASCore.log("ASActivity", "can not setup notification worker")
                }
                // Schedules ASNotificationWorker to repeat with a one-day interval; a failure here
                // is reported but not rethrown.
                WorkManager.getInstance(this).enqueue(PeriodicWorkRequestBuilder<ASNotificationWorker>(1, TimeUnit.DAYS).build())
            } catch (e: Exception) {
                ASCore.log("ASActivity", "can not setup notification worker")
                ASCore.sendBug(e)
            }
        }
    }

    /**
     * On API 30 and up, sets or clears the light-bars flags for both the status and navigation
     * bars together; older versions are left unchanged.
     */
    fun setSystemBarsColor(darkIcons: Boolean) {
        Logger.logCall()
        ASTask.runUI({
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insetsController = window.insetsController
                if (insetsController != null) {
                    // With both flags in the mask, each one is set when darkIcons is true.
                    val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    if (darkIcons) {
                        insetsController.setSystemBarsAppearance(mask, mask)
                    } else {
                        // A value of 0 with the same mask clears both flags, which gives light
                        // icons.
                        insetsController.setSystemBarsAppearance(0, mask)
                    }
                }
            }
        })
    }

    /**
     * Permission and consent come first, and the daily worker is scheduled right after. Every
     * failure path still reaches checkConsent, so the game can start.
     */
    fun setupNotifications() {
        Logger.logCall()
        // In monkey mode the permission request and the worker are skipped entirely.
        if (ASCore.isMonkey()) {
            this.checkConsent()
            return
        }
        try {
            this.checkAndRequestNotificationPermission()
        } catch (e: Exception) {
            this.checkConsent()
        }
        // Scheduling does not wait for the permission result, because the launcher call returns
        // at once.
        try {
            this.scheduleDailyWorker()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the privacy options form on the UI thread, so the user can change consent later; the
     * completion callback ignores any error.
     */
    fun showConsentDialog() {
        Logger.logCall()
        ASTask.runUI({
            try {
                UserMessagingPlatform.showPrivacyOptionsForm(this@ASActivity) {  }
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
        })
    }

    /**
     * Runs at most once. The core's service inits run in order on an IO thread, and the view is
     * then built on the UI thread, because views may only be touched there.
     */
    fun startGame() {
        if (this.isStartGameCalled.getAndSet(true)) {
            return
        }
        // Each init call finishes before the next one starts, and all of them finish before the
        // view is created.
        CoroutineScope(Dispatchers.IO).launch {
            ASCore.core.initFirebase()
            ASCore.core.initPaymentManager()
            ASCore.core.initSocialMedia()
            ASCore.core.initPlayGames()
            ASCore.core.initCam()
            // From here on the code runs on the UI thread. The view is created and placed, and
            // only then does the renderer start drawing.
            runOnUiThread {
                val view = ASView(this@ASActivity)
                m_view = view
                view.id = View.generateViewId()
                view.setActivity(this@ASActivity)
                val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                val group = findViewById<RelativeLayout>(R.id.main_layout)
                // Index 0 puts the GL view beneath the other children of the layout, such as the
                // logo.
                group?.addView(view, 0, layoutParams)
                m_renderer = ASRenderer()
                // The client version must be set before setRenderer; this also fixes the context
                // to OpenGL ES 2.0.
                view.setEGLContextClientVersion(2)
                view.setRenderer(m_renderer)
                // Keeping the context across pauses avoids reloading GL resources on every resume.
                view.preserveEGLContextOnPause = true
                view.isFocusableInTouchMode = true
                try {
                    view.keepScreenOn = true
                } catch (e: Exception) {
                }
                if (isFullscreen) {
                    getSafeArea()
                }
                // Cleared here and again after configure, because the view may have been paused or
                // resumed in between.
                m_renderer!!.setWaitForResume(false)
                ASCore.core.updateDisplayCutouts()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    view.post {
                        // The whole view is excluded from system back gestures, so edge swipes
                        // reach the game; the rectangle is refreshed on every layout change as the
                        // size changes.
                        view.systemGestureExclusionRects = listOf(Rect(0, 0, view.width, view.height))
                    }
                    view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        view.systemGestureExclusionRects = listOf(Rect(0, 0, view.width, view.height))
                    }
                }
                // The game view is now in place, so the loading logo is removed.
                findViewById<ImageView>(R.id.logoView).visibility = View.GONE
                // The render mode is valid only after setRenderer.
                view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                // configure runs only after the render mode is set and the view is attached.
                m_renderer!!.configure()
                m_renderer!!.setWaitForResume(false)
            }
        }
    }

    /**
     * Called from onCreate before setContentView. On API 35 and up, edge-to-edge is enabled and
     * the bars are hidden; older versions only lay the content out behind the bars and let it
     * extend into the short-edge cutout.
     */
    fun switchToFullscreen() {
        Logger.logCall()
        ASCore.log("ASActivity", "Switch to full screen")
        // This branch returns early, so the cutout mode below is never set on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()

            val insetsController = this.window.insetsController
            insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            if (insetsController != null) {
                insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }

        WindowCompat.setDecorFitsSystemWindows(this.window, false)

        try {
            val attributes = this.window.attributes
            // The constant and field are looked up by name at runtime. Where they do not exist,
            // the exception is logged as a warning and the default cutout mode stays.
            val layoutInDisplayCutoutModeShortEdges = WindowManager.LayoutParams::class.java
                .getField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES")
                .getInt(null)
            attributes.javaClass.getField("layoutInDisplayCutoutMode").setInt(attributes, layoutInDisplayCutoutModeShortEdges)
            this.window.attributes = attributes
        } catch (e: Exception) {
            Log.w("ASActivity", "Could not set CutoutMode via reflection", e)
        }

    }

    fun view(): ASView? {
        return this.m_view
    }

    /**
     * The static helpers take the activity as an argument and can be called from Java.
     */
    companion object {

        const val TAG: String = "ASActivity"
        const val TAG_CONSENT: String = "ASConsentCheck"

        /**
         * The grant result is ignored: consent checking goes on whether or not permission was
         * granted.
         */
        @JvmStatic
        fun onNotificationPermissionResult(activity: ASActivity, isGranted: Boolean) {
            activity.checkConsent()
        }

        /**
         * On an update error the game is not re-armed here, but the fallback timer is still pending.
         */
        @JvmStatic
        fun onConsentRequestFailed(activity: ASActivity, requestConsentError: FormError) {
            ASCore.log("ASConsentCheck", String.format("%s: %s", requestConsentError.errorCode, requestConsentError.message))
            activity.consentCheckFinished(activity.m_consentInformation.consentStatus)
        }

        /**
         * Reports the cutout's safe insets to the core. The log line lists them as top, bottom,
         * left and right, but setSafeArea takes them in the order top, left, right, bottom.
         */
        @JvmStatic
        fun onApplySafeAreaInsets(view: View, windowInsets: WindowInsets): WindowInsets {
            Logger.logCall()
            val sdkInt = Build.VERSION.SDK_INT
            // Display cutouts exist only from API 28; below that, or with no cutout, no safe area
            // is set.
            if (sdkInt >= Build.VERSION_CODES.P) {
                val displayCutout = windowInsets.displayCutout
                if (displayCutout != null) {
                    val safeInsetTop = displayCutout.safeInsetTop
                    val safeInsetBottom = displayCutout.safeInsetBottom
                    val safeInsetLeft = displayCutout.safeInsetLeft
                    val safeInsetRight = displayCutout.safeInsetRight

                    ASCore.log("ASActivity", "Insets from listener → top:" + safeInsetTop + " bottom:" + safeInsetBottom + " left:" + safeInsetLeft + " right:" + safeInsetRight)

                    ASCore.core?.setSafeArea(safeInsetTop, safeInsetLeft, safeInsetRight, safeInsetBottom)
                }
            }
            // Below API 30 the system window insets are consumed, so they are not passed on to
            // child views; from API 30 the insets are returned unchanged.
            return if (sdkInt < Build.VERSION_CODES.R) {
                windowInsets.consumeSystemWindowInsets()
            } else {
                windowInsets
            }
        }
    }
}
