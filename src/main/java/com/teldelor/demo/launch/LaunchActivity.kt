/*
 * Drives the launch sequence by swapping step fragments into one container: authorization, a
 * prepare screen, event selection, login (in-app or external) and data download. Each step is
 * chosen from shared state on AppDelegate.instance: the event list, the selected event, config,
 * login state and sync timestamps. startFlow picks the first step, and fragment callbacks such as
 * authSuccess, exhibitionsListItemClicked, loginSuccess and finishLoadData feed back into
 * chooseSelectEventFlow and startDownloadFlow. Those two open MainActivity once the needed
 * timestamps are set. A splash fragment, found again by tag after recreation, runs alongside, and
 * MainActivity is started only after the splash reports itself hidden.
 */
package com.teldelor.demo.launch

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.teldelor.demo.BuildConfig
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.activities.WebRegisterActivity
import com.teldelor.demo.activities.register.RegisterActivity
import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.teldelor.demo.fragments.SplashHolderFragmet
import com.teldelor.demo.interfaces.NotificationObserver
import com.teldelor.demo.models.Event
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.testing.EspressoIdlingResource

/**
 * LaunchActivity manage authorization, prepare, downloading and synchronization data
 * */
class LaunchActivity : BaseActivity(),
        ExhibitionsListItemClickListener,
        NotificationObserver,
        OnLoginFragmentListener,
        OnAuthFragmentListener,
        DownloadDataFragment.DownloadDataFragmentListener,
        SplashHolderFragmet.OnFinishShowSplash,
        LaunchPrepareFragment.OnPrepareFragmentListener {
    companion object {

        private const val TAG = "LaunchActivity"
        /**
         * Fallback splash duration passed to startDelay in debug builds when
         * commonSettings.durationSplash is null; other builds fall back to 0L.
         */
        private const val DEBUG_SPLASH_DELAY = 2L

        /**
         * Intent extra. When true, startFlow goes straight to login if events exist, and Back or
         * Up on the login step calls finishActivity instead of returning to event selection.
         * authSuccess removes it.
         */
        const val TAG_START_LOGIN = "com.teldelor.demo.LaunchActivity.login"
        /**
         * Saved-state key for whether the app bar was visible; written in onSaveInstanceState and
         * read back in onCreate.
         */
        const val TAG_STATE_APPBAR_VISIBLE = "com.teldelor.demo.LaunchActivity.appbar_visible"
        /**
         * Intent extra read once in onCreate to show or hide the Up button; startLogin can still
         * turn Up on later when more than one event exists.
         */
        const val TAG_ENABLE_BACK = "com.teldelor.demo.LaunchActivity.enable_back_button"

        /**
         * Tag of the current step fragment in R.id.container. onCreate uses its presence to skip
         * startFlow after recreation, and onBackPressed looks it up to see whether login is
         * showing.
         */
        private const val TAG_TASK_FRAGMENT = "com.teldelor.demo.LaunchActivity.fragment"
        /**
         * Tag used in onCreate to find the existing splash fragment, so recreation reuses it
         * instead of adding a second one.
         */
        private const val TAG_TASK_SPLASH_FRAGMENT = "com.teldelor.demo.LaunchActivity.splashfragment"

        /**
         * Request code passed by checkStoragePermissionGranted and matched in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS = 200
    }

    private var splashFragment: SplashHolderFragmet? = null
    /**
     * Set once state has been saved and cleared again on restore and resume; showFragment skips
     * its commit while it is true.
     */
    private var isOnSaveInstanceStateCalled = false
    /**
     * Container of the splash fragment. It is assigned in onCreate before startFlow runs, and
     * startFlow can reach openDownloadFragment, which uses it.
     */
    private lateinit var splashView:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the activity busy on the idling counter; the matching decrement is in onResume.
        EspressoIdlingResource.increment()
        setContentView(R.layout.activity_launch)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The app bar starts hidden; only startLogin or a saved visible state shows it.
        findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility = View.GONE
        if (intent.getBooleanExtra(TAG_ENABLE_BACK, false)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
        }

        // When the permission is missing, the check issues a request, and floor plan preparation
        // waits for onRequestPermissionsResult.
        if (checkStoragePermissionGranted()) {
            FloorPlanInfoHelper.prepareFloorPlanInfo(this)
        }

        if (AppDelegate.instance.event != null) {
            AppDelegate.instance.updateEventInfo()
        }
        // After recreation the fragment manager already holds the splash fragment under its tag,
        // so a new one is added only on first creation.
        splashFragment = supportFragmentManager.findFragmentByTag(TAG_TASK_SPLASH_FRAGMENT) as? SplashHolderFragmet
        if (splashFragment == null) {
            splashFragment = SplashHolderFragmet()
            supportFragmentManager.beginTransaction().add(R.id.splash_container, splashFragment!!,
                    TAG_TASK_SPLASH_FRAGMENT).commit()
        }
        splashView = findViewById(R.id.splash_container)
        // Example: on first launch the splash container shows. After a rotation where the reused
        // fragment reports isSplashHidden, the container stays GONE.
        splashView.visibility = if (splashFragment == null || !splashFragment!!.isSplashHidden) View.VISIBLE else View.GONE

        // Overrides the GONE set above with the state saved before recreation, so the login app
        // bar survives a rotation.
        if (savedInstanceState != null) {
            val visible = savedInstanceState.getBoolean(TAG_STATE_APPBAR_VISIBLE, false)
            findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility = if (visible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // A step fragment that survived recreation means the flow is already in progress, so
        // startFlow runs only on a fresh start.
        if (supportFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
            startFlow()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored state means fragment commits through showFragment are allowed again.
        isOnSaveInstanceStateCalled = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(TAG_STATE_APPBAR_VISIBLE, findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility == View.VISIBLE)
        super.onSaveInstanceState(outState)
        // From here until onResume or onRestoreInstanceState, showFragment drops transactions
        // instead of committing after state is saved.
        isOnSaveInstanceStateCalled = true
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        isOnSaveInstanceStateCalled = false
        // Releases the increment made in onCreate.
        EspressoIdlingResource.decrement()
    }

    /**
     * Check authorization and start corresponding flow
     * */
    private fun startFlow() {
        updateColors()
        findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility = View.GONE
        // A pending authorization shows StartAuthFragment first; authSuccess then calls startFlow
        // again.
        if (AppDelegate.instance.needStartAuthorization()) {
            startAuthorization()
        } else {
            // check user wants to login
            // check if need to show list of exhibitions
            val events = AppDelegate.instance.eventsList
            // With no events, LaunchPrepareFragment is shown, and its onPrepareFragmentAction
            // callback reruns startFlow.
            if (events != null && !events.isEmpty()) {
                if (intent.getBooleanExtra(TAG_START_LOGIN, false)) {
                    Log.d(TAG, "Login")
                    startLogin()
                } else {
                    chooseSelectEventFlow()
                }
            } else {
                Log.d(TAG, "start prepare fragment")
                showFragment(LaunchPrepareFragment())
            }
        }
    }

    private fun startAuthorization() {
        showFragment(StartAuthFragment())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: " + intent)
    }

    override fun onBackPressed() {
        // Only the login step handles Back here. For any other fragment, or none, super is not
        // called, so the press does nothing.
        val fragment = supportFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT)
        if (fragment != null && fragment is LoginFragment) {
            if (intent.getBooleanExtra(TAG_START_LOGIN, false)) {
                finishActivity()
            } else {
                // Example: with three events the selection is cleared and chooseSelectEventFlow
                // shows the event list again. With one event, chooseSelectEventFlow would just
                // re-pick it, so the task is sent to the background instead.
                if ((AppDelegate.instance.eventsList?.size ?: 0) > 1) {
                    AppDelegate.instance.event = null
                    chooseSelectEventFlow()
                } else {
                    moveTaskToBack(true)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home mirrors Back, except that with one event the kept event makes
                // chooseSelectEventFlow move on to login or download instead of backgrounding.
                if (intent.getBooleanExtra(TAG_START_LOGIN, false)) {
                    finishActivity()
                } else {
                    if ((AppDelegate.instance.eventsList?.size ?: 0) > 1) {
                        AppDelegate.instance.event = null
                    }
                    chooseSelectEventFlow()
                }
            }
        }
        // The result of super is returned even when Home was handled here.
        return super.onOptionsItemSelected(item)
    }

    // Callbacks for exhibitions list in flow
    override fun exhibitionsListItemClicked(event: Event) {
        // start downloading/synchronization flow when exhibition selected
        AppDelegate.instance.event = event
        updateColors()
        // Passes true so the download fragment refreshes exhibition information for the newly
        // chosen event.
        startDownloadFlow(true)
    }

    private fun chooseSelectEventFlow() {
        Log.d(TAG, "chooseSelectEventFlow")
        findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility = View.GONE
        val events = AppDelegate.instance.eventsList
        if (events != null && events.size == 1 && AppDelegate.instance.event == null) {
            //only one exhibition available in exhibition list, start it automatically
            AppDelegate.instance.event = events[0]
        }
        // The event is still null here when there are no events or when several exist and none is
        // chosen.
        if (AppDelegate.instance.event == null) {
            Log.d(TAG, "launch fragment")
            startChooseEvent()
        } else {
            val config = AppDelegate.instance.config
            // Login is required only when config enables it; a null config skips login and goes to
            // download.
            if (config?.startLoginEnable == true && !AppDelegate.instance.isUserLoggedIn) {
                Log.d(TAG, "login fragment")
                // no user logged in, start login screen
                startLogin()
            } else {
                Log.d(TAG, "start download flow")
                startDownloadFlow(true)
            }
        }
    }

    private fun startChooseEvent() {
        showFragment(EventSelectionFragment())
    }

    private fun startDownloadFlow(forceUpdateExhibition: Boolean) {
        Log.d(TAG, "startDownloadFlow")
        // These checks repeat chooseSelectEventFlow's because loginSuccess, finishLoadData and
        // exhibitionsListItemClicked call this method directly.
        if (AppDelegate.instance.event == null) {
            // try choose exhibition selection flow again
            chooseSelectEventFlow()
            return
        }
        val config = AppDelegate.instance.config
        if (config?.startLoginEnable == true && !AppDelegate.instance.isUserLoggedIn) {
            // no user logged in, start login screen
            startLogin()
            return
        }
        val lastCommonTimestamp = AppDelegate.instance.commonLastTimestamp
        Log.d(TAG, "lastCommonTimestamp " + lastCommonTimestamp)
        val lastVisitorTimestamp = AppDelegate.instance.visitorLastTimestamp
        Log.d(TAG, "lastVisitorTimestamp " + lastVisitorTimestamp)
        val lastUserTimestamp = AppDelegate.instance.userLastTimestamp
        Log.d(TAG, "lastUserTimestamp " + lastUserTimestamp)
        // Example: common 10 and visitor 5 with a logged-in user whose timestamp is 0 gives false,
        // so the download fragment opens. Without a logged-in user, the user timestamp is ignored
        // and MainActivity starts.
        val startNewActivity = lastCommonTimestamp > 0 && lastVisitorTimestamp > 0 && (if (AppDelegate.instance.isUserLoggedIn) lastUserTimestamp > 0 else true)
        Log.d(TAG, "startDownloadFlow: startMain=" + startNewActivity)
        if (startNewActivity) {
            startMainActivity()
            // Leaving for MainActivity drops the busy count if it is still raised, so the idling
            // counter does not stay busy.
            if (!EspressoIdlingResource.idlingResource.isIdleNow) {
                // release the idling counter if it is still busy
                EspressoIdlingResource.decrement()
            }
            return
        } else {
            // start downloading fragment, force update exhibitions information
            EspressoIdlingResource.increment()
            // This increment stays raised until a later call to this method reaches the
            // MainActivity branch.
            openDownloadFragment(forceUpdateExhibition)
        }
    }

    private fun openDownloadFragment(forceUpdateExhibition: Boolean) {
        // check settings need start splash screen
        if (AppDelegate.instance.commonSettings.enableSplashScreen == true) {
            // show splash screen
            splashView.visibility = View.VISIBLE
            // Example: with durationSplash null, a debug build gets DEBUG_SPLASH_DELAY (2L) and
            // any other build 0L; a configured value is used as is.
            splashFragment?.startDelay(AppDelegate.instance.commonSettings.durationSplash ?: if (BuildConfig.BUILD_TYPE == "debug") DEBUG_SPLASH_DELAY else 0L)
        }
        // start downloading fragment, force update exhibitions information
        val fragment = DownloadDataFragment()
        val args = Bundle()
        // Key the download fragment receives. forceUpdateExhibition is true from event selection
        // and false after login or finished loading.
        args.putBoolean("com.teldelor.DownloadDataFragment.need_update_exhibition", forceUpdateExhibition)
        fragment.arguments = args
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, TAG_TASK_FRAGMENT)
                .commitAllowingStateLoss()
    }

    private fun startLogin() {
        if (AppDelegate.instance.event == null) {
            // something wrong, try start flow again, recreate task
            startFlow()
            return
        }
        // Login is the step that shows the app bar; startFlow and chooseSelectEventFlow hide it
        // again.
        findViewById<android.support.design.widget.AppBarLayout>(R.id.launchAppBar).visibility = View.VISIBLE
        // Up is offered only when there is another event to go back to; onOptionsItemSelected
        // handles it.
        if ((AppDelegate.instance.eventsList?.size?:0) > 1) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // A configured external login URL replaces the in-app login form.
        if (AppDelegate.instance.config?.externalLoginUrl != null) {
            showFragment(ExternalLoginFragment())
        } else {
            showFragment(LoginFragment())
        }
    }

    /**
     *  NotificationObserver
     */
    override fun receiveNotification(tag: String) {
        // Only "db_updated" acts; "unauthorized" is matched and ignored, as is any other tag.
        when (tag) {
            "db_updated" -> {
                Log.d(TAG, "remove observer")
                // downloading/synchronization finishes, start MainActivity
                startMainActivity()
            }
            "unauthorized" -> {
            }
        }
    }

    /**
     * With enableFinish true this re-enters finishActivity, which starts MainActivity if the
     * splash now reports hidden; otherwise only the splash container is hidden.
     */
    override fun finishShowSplash(enableFinish: Boolean) {
        if(enableFinish){
            finishActivity()
        }else{
            splashView.visibility = View.GONE
        }
    }

    private fun startMainActivity() {
        if(AppDelegate.instance.commonSettings.enableSplashScreen==true) {
            // While the splash is still showing and not yet armed to finish, it is restarted and
            // armed instead of leaving at once. finishShowSplash(true) later leads back to
            // finishActivity.
            if (splashFragment != null && !splashFragment!!.isSplashHidden && !splashFragment!!.isEnableFinish()){
                // show splash screen
                splashView.visibility = View.VISIBLE
                splashFragment?.startDelay(AppDelegate.instance.commonSettings.durationSplash?:if(BuildConfig.BUILD_TYPE=="debug") DEBUG_SPLASH_DELAY else 0L)
                splashFragment?.enableFinish()
                return
            }
        }

        finishActivity()
    }

    private fun finishActivity(){
        // MainActivity starts only once the splash is hidden. Otherwise the splash is armed, and
        // the start waits for finishShowSplash(true).
        if(splashFragment!=null && splashFragment!!.isSplashHidden) {
            Log.d(TAG, "start main activity")
            val intent = Intent(getApplicationContext(), MainActivity::class.java)
            // CLEAR_TOP removes activities above an existing MainActivity in the task before it is
            // brought forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }else{
            splashFragment?.enableFinish()
        }
    }

    /**
     *  OnLoginFragmentListener
     */
    override fun loginFailed(errorCode: Int, reasonPhrase: String?) {
        // if login error, show error snackbar
        val message = when (errorCode) {
            // Example: 401 gives invalid_authorize. 302 with "Found" gives auth_invalid_inactive,
            // while 302 with any other phrase, or a code such as 500, falls back to reasonPhrase,
            // or to an empty text when that is null.
            401 -> R.string.invalid_authorize
            302 ->  if ("Found".equals(reasonPhrase))R.string.auth_invalid_inactive else 0
            else ->  0
        }.let {
            if(it!=0) resources.getString(it) else reasonPhrase ?: ""
        }

        val parentLayout = findViewById<ViewGroup>(android.R.id.content)
        // The Snackbar anchors to the first child of the content view, which is the root inflated
        // from activity_launch.
        val parentChild = parentLayout.getChildAt(0) as ViewGroup
        Snackbar.make(parentChild, message, Snackbar.LENGTH_LONG).apply {
            view.setBackgroundColor(Color.RED)
        }.show()
    }

    override fun loginSuccess(response: String) {
        // Stores the login response before startDownloadFlow reads isUserLoggedIn and the user
        // timestamp.
        AppDelegate.instance.userLoggedIn(response)
        Log.d(TAG, "loginSuccess: login response=$response")
        // user login success, start download/synchronization flow
        startDownloadFlow(false)
    }

    override fun startRegistration() {
        // start registration
        var registerurl = AppDelegate.instance.config?.registerUrl

        val intent:Intent
        if(!TextUtils.isEmpty(registerurl)) {
            if(!registerurl!!.startsWith("http")) {
                registerurl = AppDelegate.instance.event!!.webUrl!!+registerurl
            }
            intent = Intent(
                    applicationContext, WebRegisterActivity::class.java)
            intent.putExtra("register url", registerurl)
        }
        else{
            intent = Intent(
                    applicationContext, RegisterActivity::class.java)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun startForgotPassword(email: String?) {
        // open forgot url in external browser
        if (TextUtils.isEmpty(email)) {
            // email must be provided
            Toast.makeText(this@LaunchActivity, R.string.forgot_empty_email, Toast.LENGTH_LONG)?.show()
        } else {
            val config = AppDelegate.instance.config!!
            if (!TextUtils.isEmpty(config.forgotPasswordUrl)) {
                var forgotUrl = String.format(config.forgotPasswordUrl!!, Uri.encode(email, "@"))
                if(!forgotUrl.startsWith("http")){
                    forgotUrl = "" + AppDelegate.instance.event!!.webUrl!! + forgotUrl;
                }
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(forgotUrl))
                // resolveActivity returns null when no app can view the URL, so the chooser is
                // shown only if one exists.
                if (browserIntent.resolveActivity(packageManager) != null) {
                    startActivity(Intent.createChooser(browserIntent, "Choose browser"))
                } else {
                    Toast.makeText(this@LaunchActivity, R.string.forgot_password_not_opened, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun finishLoadData() {
        startDownloadFlow(false)
        // The splash is armed after startDownloadFlow, whichever branch that call took.
        splashFragment?.enableFinish()
    }

    override fun unAuthorize() {
        // startFlow then rechooses the first step from the updated state.
        AppDelegate.instance.showLogoutInfoScreen()

        // recreate flow
        startFlow()
    }

    /**
     * Callback from auth fragment
     * */
    override fun authSuccess() {
        AppDelegate.instance.setStartAuthorized()
        if (intent.getBooleanExtra(TAG_START_LOGIN, false)) {
            Log.d(TAG, "Login")
            // Dropping the extra sends the next startFlow to event selection instead of direct
            // login, and makes Back and Up on the login step return to selection instead of
            // finishing.
            intent.removeExtra(TAG_START_LOGIN)
        }
        // proceed authorization flow
        this.startFlow()
    }

    private fun showFragment(fragment: Fragment) {
        // if called onSaveInstnaceState, cannot perform commit fragment
        if (!isOnSaveInstanceStateCalled) {
            // Replacing under one tag keeps a single step fragment in R.id.container at a time.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, TAG_TASK_FRAGMENT).commit()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                // Runs once, at the first matching storage permission in the result; the copy goes
                // to app storage, which needs no grant.
                for (permission in permissions){
                    when(permission){
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE -> {
                            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0])
                            Log.v(TAG, "Permission: " + permissions[1] + "was " + grantResults[1])
                            // Runs whatever the grant results were; grantResults is only logged.
                            FloorPlanInfoHelper.prepareFloorPlanInfo(this)
                            return
                        }
                    }
                }
            }
        }
    }

    override fun onPrepareFragmentAction() {
        // The prepare step reruns the whole launch decision.
        startFlow()
    }

    private fun checkStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions must be granted. If either is missing, both are requested together
            // under REQUEST_PERMISSIONS and false is returned.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted")
                return true
            } else {
                Log.v(TAG, "Permission is revoked")
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSIONS)
                return false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted")
            return true
        }
    }

}
