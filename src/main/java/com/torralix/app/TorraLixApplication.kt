/*
 * Sets up the theme and API client, then reports activity to mobile_auth.php. A count of started
 * activities tells whether the app is in the foreground. The first start sends active=true and
 * schedules a heartbeat that repeats it every 20 seconds, and the last stop cancels pending work
 * and sends active=false. Separately, a first-open report carrying a persisted install ID is tried
 * at launch and on every activity start, retried while in the foreground, and sent once per
 * process after it succeeds.
 */
package com.torralix.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.BzTheme
import com.torralix.app.ui.common.applyBzSystemBars
import java.util.UUID
import org.json.JSONObject

class TorraLixApplication : Application(), Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so zero means no
     * activity is visible.
     */
    private var startedActivities = 0
    private var firstOpenReported = false
    private var firstOpenRequestInFlight = false

    override fun onCreate() {
        super.onCreate()
        BzTheme.initialize(this)
        MobileApiClient.initialize(this)
        registerActivityLifecycleCallbacks(this)
        recordFirstOpen()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activity.applyBzSystemBars() }
    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        recordFirstOpen()
        // Only the change from 0 to 1 starts the heartbeat. Removing the callback first keeps two
        // heartbeat copies from being queued.
        if (startedActivities == 1) {
            updateActivity(active = true)
            handler.removeCallbacks(activityHeartbeat)
            handler.postDelayed(activityHeartbeat, HEARTBEAT_INTERVAL_MS)
        }
    }
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) {
        // The count is clamped so that an unmatched stop cannot make it negative.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities == 0) {
            handler.removeCallbacks(activityHeartbeat)
            // A pending first-open retry is also dropped here; the next activity start calls
            // recordFirstOpen again.
            handler.removeCallbacks(firstOpenRetry)
            updateActivity(active = false)
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private val activityHeartbeat = object : Runnable {
        override fun run() {
            // This stops the loop if the heartbeat runs after every activity has stopped.
            if (startedActivities == 0) return
            updateActivity(active = true)
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }
    private val firstOpenRetry = Runnable {
        if (startedActivities > 0) recordFirstOpen()
    }

    private fun updateActivity(active: Boolean) {
        // Activity updates are sent only when a session token exists.
        val token = BzSession.token(this) ?: return
        val body = JSONObject().put("action", "activity").put("active", active)
        MobileApiClient.post("mobile_auth.php", token, body, object : MobileApiClient.Callback {
            override fun onSuccess(response: JSONObject) = Unit
            override fun onError(message: String, statusCode: Int) { Log.w("BZActivity", "Activity update failed (HTTP $statusCode): $message") }
        })
    }

    private fun recordFirstOpen() {
        // The in-flight flag blocks a duplicate request when an activity starts before the
        // previous response arrives.
        if (firstOpenReported || firstOpenRequestInFlight) return

        firstOpenRequestInFlight = true
        val preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        val existingInstallId = preferences.getString(INSTALL_ID, null)
        // The ID is created once as a dashless UUID of 32 hex characters, then stored and reused
        // on later launches.
        val installId = existingInstallId ?: UUID.randomUUID().toString().replace("-", "").also {
            preferences.edit().putString(INSTALL_ID, it).apply()
        }
        // If the package info lookup fails, the current time is sent instead.
        val installedAt = runCatching {
            packageManager.getPackageInfo(packageName, 0).firstInstallTime
        }.getOrElse { System.currentTimeMillis() }
        val body = JSONObject()
            .put("action", "app_first_open")
            .put("install_id", installId)
            .put("installed_at_ms", installedAt)

        // A null session token lets this report go out before login.
        MobileApiClient.post("mobile_auth.php", null, body, object : MobileApiClient.Callback {
            override fun onSuccess(response: JSONObject) {
                firstOpenRequestInFlight = false
                firstOpenReported = true
                handler.removeCallbacks(firstOpenRetry)
            }

            override fun onError(message: String, statusCode: Int) {
                firstOpenRequestInFlight = false
                Log.w("BZActivity", "App first-open report failed (HTTP $statusCode): $message")
                // A retry is scheduled only while the app is in the foreground, using the
                // heartbeat interval as its delay.
                if (startedActivities > 0) {
                    handler.removeCallbacks(firstOpenRetry)
                    handler.postDelayed(firstOpenRetry, HEARTBEAT_INTERVAL_MS)
                }
            }
        })
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 20_000L
        private const val PREFERENCES = "torralix_analytics"
        private const val INSTALL_ID = "install_id"
    }
}
