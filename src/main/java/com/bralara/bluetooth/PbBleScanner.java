/*
 * Runs Bluetooth LE scanning as a repeating cycle of scanning and pausing, driven by a Handler,
 * and relays scan results and lifecycle events to listeners held in a PbListenerManager. start()
 * first resets through stop() and records the timings. It then checks or requests permissions, and
 * on a grant it attaches an adapter-state listener and calls resume(). resume() starts the
 * platform scanner chosen by SDK version and posts scanRunnable, which from then on alternates
 * pause() and resume(). The isStarted and isPaused flags and three timestamps are shared by these
 * methods; they decide which callbacks fire and the elapsed times reported. The adapter turning
 * off pauses the scan, and turning on resumes it when auto-resume is set.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.bralara.common.PbListenerManager;
import com.bralara.common.PbRuntime;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;

/**
 * Helper class to expose Bluetooth LE scanning as periodic scanning, with callbacks for delivery
 */
public class PbBleScanner {
    private static final String TAG = PbLog.TAG("PbBleScanner");
    
    /**
     * Among PERMISSIONS, only fine location is a runtime ("dangerous") permission; BLUETOOTH and
     * BLUETOOTH_ADMIN are granted at install time.
     */
    public static final String[] DANGEROUS_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] PERMISSIONS = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.BLUETOOTH,
        android.Manifest.permission.BLUETOOTH_ADMIN,
    };
    
    public static final int DEFAULT_SCAN_DURATION_MILLIS = 2000; // scan for 2 seconds at a time
    public static final int DEFAULT_SCAN_PAUSE_MILLIS = 2000;    // with 2 seconds between scans

    /**
     * Rationale text for the permission request; the permission callback returns it for every
     * permission it is asked about.
     */
    public static String getPermissionRequiredToText(@NonNull Context context) {
        return context.getString(R.string.pbblescanner_permission_rationale);
    }
    
    /**
     * Every callback has an empty body, so a listener overrides only the ones it needs.
     */
    public static abstract class PbBleScannerCallbacks {

        /**
         * onScanningStarted() is called when scanning starts.
         * @param isBluetoothAdapterEnabled true == enabled; false == disabled, i.e. scanning will handle "does nothing and waits till enabled" logic inside this class
         */
        public void onScanningStarted(boolean isBluetoothAdapterEnabled) {
        }

        /**
         * onScanningResumed() is called when scanning resumes after having been paused.
         * @param elapsedSincePausedMillis time since the scanner was paused.
         */
        public void onScanningResumed(long elapsedSincePausedMillis) {
        }

        /**
         * onScanningPaused() is called when scanning pauses.
         * @param elapsedSinceResumedMillis time since the scanner was resumed.
         * @param isBluetoothAdapterEnabled true == enabled; false == disabled, i.e. scanning will handle "does nothing and waits till enabled" logic inside this class
         */
        public void onScanningPaused(long elapsedSinceResumedMillis, boolean isBluetoothAdapterEnabled) {
        }

        /**
         * onScanningStopped() is called when scanning stops.
         * @param elapsedSinceStartedMillis time since the scanner was started.
         */
        public void onScanningStopped(long elapsedSinceStartedMillis) {
        }

        public void onScanningStartFailed() {
        }

        public void onScanningPermissionsDenied(@NonNull PbPermiso.ResultSet resultSet) {
        }

        public void onBluetoothAdapterEnabledChanged(boolean enabled) {
        }

        /**
         * onDeviceScanned() is called when a Bluetooth device has been scanned.
         */
        public void onDeviceScanned(@NonNull BluetoothDevice device, int rssi, @NonNull PbBleScanRecord scanRecord) {
        }
    }

    @NonNull private final Context context;
    @NonNull private final PbBluetoothManager bluetoothManager;
    @NonNull private final PbListenerManager<PbBleScannerCallbacks> callbackManager;
    /**
     * Set by each start(). The duration is how long one scan runs before scanRunnable pauses it;
     * the pause is how long the scanner waits before scanRunnable resumes it.
     */
    private int scanDurationMillis;
    private int scanPauseMillis;
    @NonNull private final BleScannerApi bleScannerApi;
    @NonNull private final Runnable scanRunnable;
    @NonNull private final PbPermiso.IOnPermissionResult<Boolean> permissionCallback;
    @NonNull private final PbBluetoothAdapterStateListener.PbBluetoothAdapterStateCallbacks adapterStateCallbacks;
    /**
     * Created without a Looper, so it binds to the constructing thread's Looper. The constructor
     * must therefore run on a thread that has one, and scanRunnable runs on that thread.
     */
    @NonNull private final Handler handler;

    /**
     * isStarted is true from a successful start until stop(). isPaused is true only while started,
     * between a pause() and the next successful resume().
     */
    private boolean isStarted;
    private boolean isPaused;
    /**
     * One-shot override of the next scan's length, where -1 means none. resume() consumes it and
     * resets it to -1.
     */
    private int continuousDuration = -1;
    /**
     * Timestamps from System.currentTimeMillis(), where -1 means not set. stop() resets all three.
     */
    private long startTimeMillis = -1;
    private long pauseTimeMillis = -1;
    private long resumeTimeMillis = -1;
    
    /**
     * Constructor
     *
     * @param context         used for permission checks.  doesn't need to be Activity: just needs to be usable for permission checks.
     * @param bleSdkVersion   (SDK version to target,
     *                        use Build.VERSION.SDK_INT where possible as that is the SDK version the
     *                        app is running on)
     * @param scanMode        (scanning mode, e.g. SCAN_MODE_BALANCED)
     */
    public PbBleScanner(@NonNull Context context,
                        @NonNull final PbBluetoothManager bluetoothManager,
                        @IntRange(from = 18) final int bleSdkVersion,
                        final int scanMode,
                        @NonNull final PbBleScannerCallbacks scannerCallbacks) {
        super();

        // Each run flips the scanner between scanning and paused and schedules the next flip. With
        // the defaults, scanning starts at 0 ms, pauses at 2000, resumes at 4000, pauses again at
        // 6000, and so on.
        this.scanRunnable = new Runnable() {
            @Override
            public void run() {
            	try {
            		PbLog.v(TAG, "+mRunnableScanner.run()");
            		
                    PbLog.d(TAG, "mRunnableScanner.run(): mIsStarted == " + isStarted);
                    PbLog.d(TAG, "mRunnableScanner.run(): mIsPaused == " + isPaused);

                    // A run that fires after stop() does nothing and posts nothing, which ends the
                    // cycle.
                    if (!isStarted) {
                        PbLog.d(TAG, "mRunnableScanner.run(): mIsStarted == false; returning");
                        return;
                    }
                    
                    int delayMillis = 0;
                    if (isPaused) {
                        PbLog.i(TAG, "mRunnableScanner.run(): scan resuming");
                        if (resume()) {
                            delayMillis = -1; // resume() already scheduled the next run
                        }
                        else {
                            PbLog.w(TAG, "mRunnableScanner.run(): scan resume failed");
                            // A failed resume is retried after another pause period.
                            delayMillis = scanPauseMillis;
                        }
                    }
                    else {
                        PbLog.i(TAG, "mRunnableScanner.run(): scan pausing");
                        pause();
                        delayMillis = scanPauseMillis;
                    }
                    
                    // A pause length of 0 or less posts nothing. The scanner then stays paused
                    // until resume() is reached another way, such as setContinuousDuration or the
                    // adapter turning on.
                    if (delayMillis > 0)
                        handler.postDelayed(scanRunnable, delayMillis);
            	} finally {
                	PbLog.v(TAG, "-mRunnableScanner.run()");
            	}
            }
        };

        // Runs either after an asynchronous permission request or synchronously from start(). Its
        // return value says whether scanning started.
        this.permissionCallback = new PbPermiso.IOnPermissionResult<Boolean>() {
            @Override
            public String getPermissionRequiredToText(String permission) {
                return PbBleScanner.getPermissionRequiredToText(context);
            }

            @Override
            public Boolean onPermissionResult(PbPermiso.ResultSet resultSet) {
                boolean returnVal;
                if (resultSet.areAllPermissionsGranted()) {
                    PbLog.d(TAG, "+startWithoutPermissionsCheck()");

                    // Attached before resume() so that, when the adapter is off and resume() only
                    // waits, the adapter turning on can still start the scan.
                    bluetoothManager.getBluetoothAdapterStateListener().attach(adapterStateCallbacks);

                    // isStarted is still false here and isPaused is false after stop(), so this
                    // first resume() sends no resumed callback.
                    isStarted = resume();
                    PbLog.d(TAG, "startWithoutPermissionsCheck: mIsStarted == " + isStarted);
                    
                    if (isStarted) {
                        // Setting resumeTimeMillis to the start time makes the first pause report
                        // its elapsed time from the start.
                        startTimeMillis = resumeTimeMillis = System.currentTimeMillis();
                        // False means the scanner is started but waiting: no scan runs until the
                        // adapter turns on.
                        boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();
                        for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                            callbacks.onScanningStarted(isBluetoothAdapterEnabled);
                        }
                        callbackManager.endTraversing();
                    }
                    else {
                        // Not started: stop() would not run, so the adapter listener goes now.
                        bluetoothManager.getBluetoothAdapterStateListener().detach(adapterStateCallbacks);
                    }
                    PbLog.d(TAG, "-startWithoutPermissionsCheck()");
                    returnVal = isStarted;
                }
                else {
                    // On denial nothing is attached or scheduled; listeners only receive the
                    // result set.
                    for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                        callbacks.onScanningPermissionsDenied(resultSet);
                    }
                    callbackManager.endTraversing();
                    returnVal = false;
                }
                return returnVal;
            }
        };
        
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        PbRuntime.throwIllegalArgumentExceptionIfNull(bluetoothManager, "bluetoothManager");
        PbRuntime.throwIllegalArgumentExceptionIfNull(scannerCallbacks, "scannerCallbacks");
        
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        // Each dispatch loop in the class brackets its traversal with beginTraversing and
        // endTraversing, and a new dispatch should keep that pair.
        this.callbackManager = new PbListenerManager<PbBleScannerCallbacks>(this);
        this.callbackManager.attach(scannerCallbacks);

        adapterStateCallbacks = new PbBluetoothAdapterStateListener.PbBluetoothAdapterStateCallbacks() {
            @Override
            public void onBluetoothAdapterEnabled() { 
                PbLog.i(TAG, "onBluetoothAdapterEnabled()");
                
                // resume() restarts scanning and the cycle. With auto-resume off, the scanner
                // stays paused from the adapter-off event, though listeners still learn of the
                // change.
                if (autoResumeWhenBluetoothEnabled)
                    resume();
                else
                    PbLog.w(TAG, "onBluetoothAdapterEnabled: mAutoResumeWhenBluetoothEnabled == false; ignoring");
                
                for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                    callbacks.onBluetoothAdapterEnabledChanged(true);
                }
                callbackManager.endTraversing();
           }
            
            @Override
            public void onBluetoothAdapterDisabled() { 
                PbLog.i(TAG, "onBluetoothAdapterDisabled()");
                
                // false is passed rather than queried because the adapter has just turned off, and
                // listeners receive it in the paused callback.
                pause(false);

                for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                    callbacks.onBluetoothAdapterEnabledChanged(false);
                }
                callbackManager.endTraversing();
           }
        };

        this.handler = new Handler();

        ScanResultCallback bleScannerScanResultCallback = new ScanResultCallback() {
            @Override
            public void onScanResult(PbBleScanResult scanResult) {
            	BluetoothDevice device = scanResult.getDevice();
            	int rssi = scanResult.getRssi();
            	PbBleScanRecord scanRecord = scanResult.getScanRecord();

            	// Results without a device or scan record are dropped, which keeps the @NonNull
            	// parameters of onDeviceScanned filled.
            	if (device != null && scanRecord != null) {
                    for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                        callbacks.onDeviceScanned(device, rssi, scanRecord);
                    }
                    callbackManager.endTraversing();
            	}
            }
        };
        
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getBluetoothAdapter();
        
        BleScannerApi bleScannerApi;
        // Version 21 and above uses the Lollipop scanner, 18 to 20 uses the older one, and
        // anything lower throws. scanMode reaches only the Lollipop scanner.
        if (bleSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            bleScannerApi = new LollipopBleScanner(bluetoothAdapter, scanMode, bleScannerScanResultCallback);
        }
        else if (bleSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleScannerApi = new PreLollipopBleScanner(bluetoothAdapter, bleScannerScanResultCallback);
        }
        else {
            throw new IllegalArgumentException("bleSdkVersion must be >= " + Build.VERSION_CODES.JELLY_BEAN_MR2);
        }
        this.bleScannerApi = bleScannerApi;
    }

    /**
     * Defaults to true, so a scanner paused by the adapter turning off resumes when the adapter
     * turns back on.
     */
    private boolean autoResumeWhenBluetoothEnabled = true;
    public boolean getAutoResumeWhenBluetoothEnabled() {
        return autoResumeWhenBluetoothEnabled;
    }
    
    public void setAutoResumeWhenBluetoothEnabled(boolean enabled) {
        autoResumeWhenBluetoothEnabled = enabled;
    }

    /**
     * Sets the length of the next scan only. While started it calls resume() at once, which
     * replaces the current scan's timer. For example, 10000 gives one 10-second scan, and
     * scanDurationMillis applies again after it. A negative value other than -1 posts no timer, so
     * that scan runs until stopped or until the adapter turns off.
     */
    public void setContinuousDuration(int millisecond) {
        continuousDuration = millisecond;
        if(isStarted) {
            resume();
        }
    }

    public boolean isBluetoothAdapterEnabled() {
        return bluetoothManager.isBluetoothAdapterEnabled();
    }

    /**
     * start() calls this first, so it must handle a scanner that was never started. isStarted is
     * cleared before pause(), so pause() sets isPaused false and sends no pause callback; a
     * scanner that never started sends no stop callback either.
     */
    public void stop() {
        PbLog.d(TAG, "+stop()");

        isStarted = false;
        // Detached so that adapter changes no longer resume or pause a stopped scanner.
        bluetoothManager.getBluetoothAdapterStateListener().detach(adapterStateCallbacks);
        
        // Stop the Scanner
        pause();

        // Computed before the timestamps are reset. It is meaningless when the scanner never
        // started, but in that case it is only logged.
        long elapsedSinceStartedMillis = System.currentTimeMillis() - startTimeMillis;
        // A scanner that never started (startTimeMillis is -1) reports no stop.
        final boolean wasStarted = startTimeMillis != -1;
        PbLog.i(TAG, "#TIMING stop: elapsedSinceStartMillis == " + elapsedSinceStartedMillis);
        
        startTimeMillis = pauseTimeMillis = resumeTimeMillis = -1;
        
        if (wasStarted) {
            for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                callbacks.onScanningStopped(elapsedSinceStartedMillis);
            }
            callbackManager.endTraversing();
        }

        PbLog.d(TAG, "-stop()");
    }

    /**
     * Reads the current adapter state to pass to the paused callback.
     */
    private void pause() {
    	pause(isBluetoothAdapterEnabled());
    }

    /**
     * Cancels any pending scanRunnable and stops the platform scan. Only a started scanner is
     * marked paused and reports the time scanned since the last resume, so a call from stop()
     * leaves isPaused false and sends nothing.
     */
    private void pause(boolean isBluetoothAdapterEnabled) {
        PbLog.d(TAG, "+pause(isBluetoothAdapterEnabled=" + isBluetoothAdapterEnabled + ")");
        
        handler.removeCallbacks(scanRunnable);

        PbLog.d(TAG, "pause: mBleScannerApiX.stop()");
        bleScannerApi.stop();
        
        long elapsedSinceResumedMillis;
        if (isStarted) {
            isPaused = true;
            pauseTimeMillis = System.currentTimeMillis();
            elapsedSinceResumedMillis = pauseTimeMillis - resumeTimeMillis;
            
            for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                callbacks.onScanningPaused(elapsedSinceResumedMillis, isBluetoothAdapterEnabled);
            }
            callbackManager.endTraversing();
        }
        else { // !mIsStarted
            isPaused = false;
        }
        PbLog.d(TAG, "-pause(isBluetoothAdapterEnabled=" + isBluetoothAdapterEnabled + ")");
    }
    
    
    public boolean start() {
        return start(DEFAULT_SCAN_DURATION_MILLIS, DEFAULT_SCAN_PAUSE_MILLIS);
    }
    /**
     * Always stops first, so calling start again restarts the cycle with new timings. When
     * PbPermiso has an activity, the request goes through it and the outcome arrives via
     * permissionCallback. Without one, permissions are only checked, never requested, and the
     * callback runs here, so the return value says whether scanning started.
     */
    public boolean start(int scanDurationMillis, int scanPauseMillis) {
        try {
            PbLog.d(TAG, "+start(scanDurationMillis=" + scanDurationMillis + ", scanPauseMillis=" + scanPauseMillis + ")");

            stop();
            
            this.scanDurationMillis = scanDurationMillis;
            this.scanPauseMillis = scanPauseMillis;

            PbPermiso permiso = PbPermiso.getInstance();
            if (permiso.getActivity() != null)
                return permiso.requestPermissions(permissionCallback, PERMISSIONS);
            else {
                PbPermiso.ResultSet resultSet = PbPermiso.checkPermissions(context, PERMISSIONS);
                return permissionCallback.onPermissionResult(resultSet);
            }
        } finally {
            PbLog.d(TAG, "-start(scanDurationMillis=" + scanDurationMillis + ", scanPauseMillis=" + scanPauseMillis + ")");
        }
    }
    
    /**
     * Returns true when the platform scan started, or when the adapter is off; in the second case
     * nothing runs until the adapter listener calls resume() again. It returns false only when the
     * platform scanner refused to start, which also fires onScanningStartFailed.
     */
    private boolean resume() {
        boolean returnVal;
        boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();
        if (isBluetoothAdapterEnabled) {
            PbLog.d(TAG, "resume: mBleScannerApiX.start()");
            returnVal = bleScannerApi.start();
            if (returnVal) {
                long elapsedSincePausedMillis;
                if (isPaused) {
                    isPaused = false;
                    resumeTimeMillis = System.currentTimeMillis();
                    elapsedSincePausedMillis = resumeTimeMillis - pauseTimeMillis;
                    for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                        callbacks.onScanningResumed(elapsedSincePausedMillis);
                    }
                    callbackManager.endTraversing();
                }

                PbLog.v(TAG, "postDelayedRunnableScanner()");

                // Remove any previous delayed calls to the Runnable
                handler.removeCallbacks(scanRunnable);

                // The next pause comes after continuousDuration when that is set, otherwise after
                // scanDurationMillis. A negative length posts nothing, so scanning continues
                // without pausing.
                int currentDuration = scanDurationMillis;
                if(continuousDuration != -1){
                    currentDuration = continuousDuration;
                    // Set duration back to normal.
                    continuousDuration = -1;
                }

                // Stop scanning after a period of time
                if(currentDuration >= 0)
                    handler.postDelayed(scanRunnable, currentDuration);
            }
        }
        else { // Bluetooth adapter disabled
            PbLog.w(TAG, "resume: Bluetooth Adapter is disabled; waiting for it to enable");
            returnVal = true; // Not as much an "error" condition as not started
        }
        if (!returnVal) {
            PbLog.w(TAG, "resume: scan start failed");
            for (PbBleScannerCallbacks callbacks : callbackManager.beginTraversing()) {
                callbacks.onScanningStartFailed();
            }
            callbackManager.endTraversing();
        }
        return returnVal;
    }

    /**
     * Maps the ScanSettings scan-mode values 0, 1 and 2 to names and always appends the number.
     * For example, (1, false) gives "SCAN_MODE_BALANCED(1)", and (7, true) gives "UNKNOWN(7)".
     */
    public static String scanModeToString(int scanMode, boolean omitPrefix) {
        String modeStr;
        String prefix = omitPrefix ? "" : "SCAN_MODE_";
        switch (scanMode) {
            case 0:
                modeStr = prefix + "LOW_POWER";
                break;
            case 1:
                modeStr = prefix + "BALANCED";
                break;
            case 2:
                modeStr = prefix + "LOW_LATENCY";
                break;
            default:
                modeStr = prefix + "UNKNOWN";
                break;
        }
        modeStr += "(" + scanMode + ")";
        return modeStr;
    }
}
