/*
 * Shows the splash layout and, after a delay, opens LaunchActivity and finishes itself. The delay
 * comes from the shared settings or a default and is posted on a main-thread handler. onDestroy
 * drops anything still queued, so a splash that is already gone never starts the next screen.
 */
package com.teldelor.demo.launch

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.testing.EspressoIdlingResource

class SplashActivity : AppCompatActivity() {

  private val handler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    EspressoIdlingResource.increment() // Tests: keep Espresso busy until onResume
    Log.d(TAG, "onCreate")
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_splash_screen)

    // durationSplash is in seconds and null falls back to SPLASH_TIME_OUT, so the default is 3 *
    // 1000 = 3000 ms.
    val duration = (AppDelegate.getInstance().commonSettings.durationSplash ?: SPLASH_TIME_OUT) * 1000

    Log.d(TAG, "post delayed")
    handler.postDelayed({
      startLaunch()
    }, duration)
  }

  override fun onStart() {
    super.onStart()
    Log.d(TAG, "onStart")
  }

  override fun onResume() {
    Log.d(TAG, "onResume")
    super.onResume()
    EspressoIdlingResource.decrement() // Tests: Espresso may go idle once resumed
  }

  override fun onPause() {
    super.onPause()
    Log.d(TAG, "onPause")
  }

  override fun onDestroy() {
    // A null token removes every pending callback and message on this handler, so leaving early
    // cancels startLaunch.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  private fun startLaunch() {
    Log.d(TAG, "startLaunch")
    val intent = Intent(this, LaunchActivity::class.java)
    startActivity(intent)
    // Finishing removes the splash from the back stack, so Back from LaunchActivity does not
    // return here.
    finish()
  }

  companion object {
    private const val TAG = "SplashActivity"
    private const val SPLASH_TIME_OUT = 3L
  }
}
