/*
 * Closes the whole app once it has stayed in the background for a set time. Lifecycle callbacks,
 * registered on the main activity's Application, keep two lists: activities that are alive
 * (created and not yet destroyed) and activities that are active (resumed and not yet paused).
 * Each pause restarts a countdown on a Handler, and each resume cancels it. When the countdown
 * runs out with no active activity, every alive activity is finished and the process is killed; if
 * an activity is still active, the countdown starts over. A null main activity registers nothing,
 * so no countdown ever starts.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SFLProcessKiller {

    private static final String TAG = "SFLProcessKiller";

    /**
     * Holds activities that are created and not yet destroyed. These are the ones finished just
     * before the process dies.
     */
    private List<Activity> aliveActivityList = new ArrayList<>();
    /**
     * Holds activities that are resumed and not yet paused. Any entry here means the app is in the
     * foreground, so the kill is put off.
     */
    private List<Activity> activeActivityList = new ArrayList<>();
    /**
     * A value of zero or below means the countdown is never posted.
     */
    private int processKillTimeSeconds;
    private boolean enableLogging;
    private Activity mainActivity;
    /**
     * Created on the first pause. The no-argument Handler binds to the calling thread's looper,
     * which is the thread the lifecycle callbacks run on.
     */
    private Handler processKillHandler;

    /**
     * Points at the most recently constructed instance; each construction overwrites it.
     */
    public static SFLProcessKiller instance;

    public SFLProcessKiller( Activity mainActivity, int processKillTimeSeconds, boolean enableLogging ) {
        instance = this;
        this.mainActivity = mainActivity;
        this.processKillTimeSeconds = processKillTimeSeconds;
        this.enableLogging = enableLogging;
        if ( mainActivity != null ) {
            // The main activity was created before the callbacks were registered, so it has to be
            // added to both lists here.
            this.aliveActivityList.add( mainActivity );
            this.activeActivityList.add( mainActivity );
            Application application = mainActivity.getApplication();
            if ( application != null ) {
                application.registerActivityLifecycleCallbacks( lifecycleCallbacks );
            }
        }
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated( Activity activity, Bundle bundle ) {
            // There is no duplicate check here, unlike the resume handler.
            aliveActivityList.add( activity );
        }

        @Override
        public void onActivityStarted( Activity activity ) {

        }

        @Override
        public void onActivityResumed( Activity activity ) {
            // The guard keeps at most one entry per activity, so the single remove in
            // onActivityPaused is enough to clear it.
            if ( !activeActivityList.contains( activity ) ) {
                activeActivityList.add( activity );
            }
            clearProcessKillTimer();
        }

        @Override
        public void onActivityPaused( Activity activity ) {
            // When the app switches between two of its own activities, A pauses before B resumes.
            // The countdown starts here and is cancelled moments later by B's resume.
            activeActivityList.remove( activity );
            startProcessKillTimer();
        }

        @Override
        public void onActivityStopped( Activity activity ) {

        }

        @Override
        public void onActivitySaveInstanceState( Activity activity, Bundle bundle ) {

        }

        @Override
        public void onActivityDestroyed( Activity activity ) {
            aliveActivityList.remove( activity );
        }
    };

    private void startProcessKillTimer() {
        if ( enableLogging ) {
            Log.i( TAG, "Starting process kill timer" );
        }
        try {
            if ( processKillTimeSeconds > 0 ) {
                // Wait some amount of time and try to close activities.
                if ( processKillHandler == null ) {
                    processKillHandler = new Handler();
                }
                // Clearing with a null token drops any pending run, so a new pause restarts the
                // full delay instead of stacking tasks.
                processKillHandler.removeCallbacksAndMessages( null );
                // For example, 30 seconds becomes 30000 ms. The int product overflows for delays
                // above 2147483 seconds.
                processKillHandler.postDelayed( processKillTask, processKillTimeSeconds * 1000 );
            }
        }
        catch ( Throwable ex ) {
            if ( enableLogging ) {
                Log.e( TAG, "Exception", ex );
            }
        }
    }

    private void clearProcessKillTimer() {
        if ( enableLogging ) {
            Log.i( TAG, "Clearing process kill timer" );
        }
        try {
            if (processKillHandler != null) {
                processKillHandler.removeCallbacksAndMessages(null);
            }
        }
        catch ( Throwable ex ) {
            if ( enableLogging ) {
                Log.e( TAG, "Exception", ex );
            }
        }
    }

    private Runnable processKillTask = new Runnable() {
        public void run() {
            try {
                if ( enableLogging ) {
                    for ( Iterator<Activity> it = aliveActivityList.iterator(); it.hasNext(); ) {
                        Activity aliveActivity  = it.next();
                        Log.i( TAG, "Process kill task, alive activity = " + aliveActivity.toString() );
                    }
                }

                // The app is still in the foreground, so a full new delay is scheduled rather than
                // a shorter retry.
                if ( activeActivityList.size() > 0 ) {
                    // The app is currently active. Ignore this event and keep checking occasionally.
                    startProcessKillTimer();
                }
                else {
                    // The app has been paused for the requested amount of time. Finish all alive activities.
                    for ( Iterator<Activity> it = aliveActivityList.iterator(); it.hasNext(); ) {
                        Activity aliveActivity  = it.next();
                        aliveActivity.finish();
                    }

                    // The process is killed straight after finish is requested, without waiting
                    // for the destroy callbacks.
                    die();
                }
            }
            catch ( Throwable ex ) {
                if ( enableLogging ) {
                    Log.e( TAG, "Exception", ex );
                }
            }
        }
    };

    // Force the app to die.
    private void die() {
        try {
            android.os.Process.killProcess( android.os.Process.myPid() );
        }
        catch ( Throwable ex ) {
            // Ignore error.
        }
    }
}
