/*
 * Hosts the main screen: a left navigation drawer built from the configured menu, a right drawer
 * holding the contacts list, and a content frame that shows one fragment for the selected menu
 * row. onCreate wires both drawers, then calls updateMenuForUser, which filters the configured
 * menu into drawerItems for the current user, and only after that calls chooseFirstMenu to pick
 * the starting row. A selection goes through selectMenu, which records currentDrawerPosition and
 * nextFragmentClass; showNextFragment then runs either at once or from the drawer-closed callback,
 * and showFragment builds the fragment with arguments for its menu type. Comparing
 * lastSelectedMenuPosition with currentDrawerPosition decides whether the content fragment has to
 * be rebuilt. The activity also acts as the listener for its child fragments: it opens profile
 * screens, relays permission results and reacts to broadcast notifications while resumed.
 */
package com.teldelor.demo.activities

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.teldelor.demo.R
import com.teldelor.demo.adapters.DrawerAdapter
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.barcode.UserBadgeFragment
import com.teldelor.demo.content.ContentsFragment
import com.teldelor.demo.exhibitor.ExhibitorProfileActivity
import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.teldelor.demo.fragments.AdvertiseFragment
import com.teldelor.demo.models.Sponsor
import com.teldelor.demo.fragments.contacts.ContactsChatFragment
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.EventItemClickListener
import com.teldelor.demo.interfaces.EventsTracksButtonClickListener
import com.teldelor.demo.interfaces.ExhibitorsItemClickListener
import com.teldelor.demo.interfaces.FragmentDetachInterface
import com.teldelor.demo.interfaces.NavButtonListener
import com.teldelor.demo.interfaces.OnBackPressedListener
import com.teldelor.demo.interfaces.ProductsItemClickListener
import com.teldelor.demo.interfaces.ShowInfoInterface
import com.teldelor.demo.interfaces.SpeakersItemClickListener
import com.teldelor.demo.interfaces.VisitorsItemClickListener
import com.teldelor.demo.interfaces.db.OnFinishQueryListener
import com.teldelor.demo.matching.MatchingTinderCard
import com.teldelor.demo.matching.TinderSwipeFragment
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.ChatActivity
import com.teldelor.demo.messages.ChatFragment
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Product
import com.teldelor.demo.models.User
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.models.menu.ApplicationMenuType
import com.teldelor.demo.models.menu.ContactsDataMenuDescription
import com.teldelor.demo.models.menu.ContactsDataMenuItem
import com.teldelor.demo.models.menu.CustomDataMenuItem
import com.teldelor.demo.models.menu.DocumentMenuItem
import com.teldelor.demo.models.menu.Section
import com.teldelor.demo.models.menu.SocialMenuItem
import com.teldelor.demo.participant.VisitorProfileActivity
import com.teldelor.demo.products.ProductProfileActivity
import com.teldelor.demo.session.EventProfileActivity
import com.teldelor.demo.session.SelectedTracksInterface
import com.teldelor.demo.session.SessionsCategoriesActivity
import com.teldelor.demo.session.SpeakerProfileActivity
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter

class MainActivity : BaseCheckAuthActivity(), DrawerControllerEnableMenuInterface,
        SpeakersItemClickListener, EventItemClickListener,
        VisitorsItemClickListener, EventsTracksButtonClickListener,ProductsItemClickListener,
        ExhibitorsItemClickListener, NavButtonListener, ChatFragment.ChatFragmentInteractionListener,
        ContactsChatFragment.ContactsChatInterfaceListener, ContentsFragment.RequestPermissionListener,
        AdvertiseFragment.SponsorSelectListener, ShowInfoInterface, TinderSwipeFragment.InteractionListener {

    /**
     * Drawer toggle tied to the toolbar; its open and closed callbacks drive the deferred fragment
     * switch, the title and the advert auto-scroll.
     */
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * The left drawer view. The drawer callbacks compare the drawer that moved against it to tell
     * the menu drawer apart from the right contacts drawer.
     */
    private lateinit var drawerListContainer: View
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerList: ListView
    /**
     * Rows the user can currently see, rebuilt by updateMenuForUser from allMenuItems; every
     * position in this class indexes into this list.
     */
    private val drawerItems = ArrayList<ApplicationMenuItemBase>()
    private lateinit var drawerAdapter: DrawerAdapter
    /**
     * Set true by any drawer opening and false by any drawer closing, so it is not limited to the
     * left drawer.
     */
    private var drawerOpen: Boolean = false
    private var drawerTitle: CharSequence? = null
    /**
     * Index in drawerItems of the menu whose fragment is shown, or about to be shown once the
     * drawer closes.
     */
    private var currentDrawerPosition: Int = 0
    /**
     * Fragment class waiting to be shown; showFragment reads it and then clears it, so a second
     * call with nothing pending returns null.
     */
    private var nextFragmentClass: Class<out Fragment>? = null
    /**
     * Sessions list that asked for track filtering; onActivityResult hands the chosen categories
     * back to it.
     */
    private var sessionsListFragment: SelectedTracksInterface? = null
    private var messageMenuObject: ApplicationMenuItemBase? = null
    /**
     * True only on a tablet in landscape, where the left drawer is locked open and menu choices
     * switch content without closing it.
     */
    private var isDrawerLocked: Boolean = false
    private var onBackPressedListener: OnBackPressedListener? = null
    private var onCameraPermissionListener: OnCameraPermissionInterface? = null
    private var allMenuItems = ArrayList<ApplicationMenuItemBase>()
    /**
     * Storage-permission callback, run once from onRequestPermissionsResult and then cleared.
     */
    private var onRequestFinish: (() -> Unit)? = null

    /**
     * Callback for a camera permission request; requestCameraPermissions stores it and the
     * permission result calls it once.
     */
    interface OnCameraPermissionInterface {
        fun didCameraPermissionAccepted(allowed: Boolean)
    }

    /**
     * Guards against registering the two receivers twice or unregistering them when they are not
     * registered.
     */
    private var registeredReceiver: Boolean = false
    /**
     * Fires on the "users_data_updated" notification and refreshes the unread-message badge.
     */
    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)
            updateUnreadedMessagesCount()
        }
    }

    /**
     * Fires on the config-updated notification and rebuilds the drawer for the current user,
     * because visibility flags depend on the config.
     */
    private val configUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)
            updateMenuForUser(AppDelegate.instance.user)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        val config = AppDelegate.instance.config
        // Floor plan data is requested only when the config carries a non-empty floor data URL.
        if (!TextUtils.isEmpty(config?.floorDataUrl)) {
            FloorPlanInfoHelper.getInstance().requestMashFloorData()
        }

        drawerListContainer = findViewById(R.id.wrap_content)
        drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawerList = findViewById<View>(R.id.left_drawer) as ListView

        // add advertising block to layout
        if (AppDelegate.instance.config!!.isEnableSponsorsShow) {
            // Advert strip is shown when the config enables sponsors. The fragment is added only
            // if none with its tag exists, since after recreation the fragment manager already
            // restores it.
            val view = findViewById<View>(R.id.advertise)
            view?.visibility = View.VISIBLE

            if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_ADVERTISE) == null) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.advertise, AdvertiseFragment(), FRAGMENT_TAG_ADVERTISE)
                        .commit()
            }
        } else {
            val view = findViewById<View>(R.id.advertise)
            view?.visibility = View.GONE
        }

        // The adapter reads drawerItems, which updateMenuForUser fills later in onCreate, so the
        // list is empty at this point.
        drawerAdapter = DrawerAdapter(this, drawerItems)
        drawerList.adapter = drawerAdapter

        // A tap marks the row in the adapter first, for immediate feedback, then resolves it
        // through selectMenuInPosition.
        drawerList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                drawerAdapter.selectedItemPosition = position
                drawerAdapter.notifyDataSetChanged()
                selectMenuInPosition(position)
            }
        }
        drawerList.choiceMode = ListView.CHOICE_MODE_SINGLE

        val tracksColor = AppDelegate.instance.commonSettings.trackColors
        val selectedText = tracksColor?.selectedMenuText
        // Divider tint comes from the track colour setting when it is non-empty, otherwise white;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        val dividerColor = if (!TextUtils.isEmpty(selectedText)) Color.parseColor(selectedText) else ContextCompat.getColor(this, R.color.white)
        val divider = drawerList.divider
        divider?.setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN)

        toggle = object : ActionBarDrawerToggle(this, drawerLayout, findViewById<View>(R.id.toolbar) as Toolbar,
                R.string.drawer_open,
                R.string.title_activity_launch) {

            override fun onDrawerClosed(drawerView: View) {
                Log.d("menu\u00a0control main", "onDrawerClosed")
                // Back from the drawer, the toolbar again shows the current menu's title instead
                // of drawerTitle.
                supportActionBar?.setTitle(drawerItems[currentDrawerPosition].getTitle(this@MainActivity))
                drawerOpen = false
                hideSoftKeyboard()
                invalidateOptionsMenu()

                // When the menu drawer closes, the switch that selectMenu deferred happens now,
                // the advert stops scrolling and taps are accepted again after selectMenu blocked
                // them.
                if (drawerView == drawerListContainer) {
                    showNextFragment(drawerAdapter.getItem(currentDrawerPosition))

                    val config = AppDelegate.instance.config
                    if (config != null && config.isEnableSponsorsShow) {
                        val advertiseFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_ADVERTISE) as? AdvertiseFragment
                        advertiseFragment?.stopAutoScroll()
                    }
                    drawerList.isClickable = true
                } else {
                    // The right contacts drawer closed, so the left drawer is released from the
                    // lock set at 226.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, GravityCompat.START)
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                Log.d("menu\u00a0control main", "onDrawerOpened")
                drawerOpen = true
                hideSoftKeyboard()
                invalidateOptionsMenu()

                // Only the menu drawer shows the launch title and starts the advert auto-scroll.
                if (drawerView == drawerListContainer) {
                    supportActionBar?.setTitle(drawerTitle)

                    val config = AppDelegate.instance.config
                    if (config != null && config.isEnableSponsorsShow) {
                        val advertiseFragment = supportFragmentManager
                                .findFragmentByTag(FRAGMENT_TAG_ADVERTISE) as? AdvertiseFragment
                        advertiseFragment?.startAutoScroll()
                    }
                } else {
                    // While the right contacts drawer is open, the left drawer is locked closed so
                    // the two cannot be open together.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)
                }
            }
        }

        // The right drawer starts locked closed; onChatFragmentAppeared unlocks it while a chat
        // fragment is visible.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        drawerTitle = getString(R.string.title_activity_launch)

        // Tablets in landscape keep the menu permanently open with a transparent scrim. The lock
        // and open calls are posted so they run after the layout pass, while the flags are set at
        // once so selectMenu and hideOptionsMenu already see a locked, open drawer.
        if (AppDelegate.instance.isTabletSize) {
            val orientation = resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                drawerLayout.setScrimColor(Color.TRANSPARENT)
                drawerLayout.post {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawerListContainer)
                    drawerLayout.openDrawer(drawerListContainer)
                }
                isDrawerLocked = true
                drawerOpen = true
            } else {
                // Tablets in portrait get a normal, closable drawer, also applied after layout.
                drawerLayout.post {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerListContainer)
                    drawerLayout.closeDrawer(drawerListContainer)
                }
            }

        } else {
            // On phones the drawer width is set after layout to two thirds of the shorter screen
            // side. Example: a 1080 px side at density 3 is 360 dp, times 2/3 gives 240 dp, which
            // applyDimension turns back into 720 px.
            drawerListContainer.post {
                val resources = getResources()
                val displayMetrics = DisplayMetrics()
                val windowManager = windowManager
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val minDiameter = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat()
                val xfactor = minDiameter / resources.displayMetrics.density * 2 / 3
                val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xfactor, resources.displayMetrics).toInt()
                val layoutParams = drawerListContainer.layoutParams as? DrawerLayout.LayoutParams
                layoutParams?.width = width
                drawerListContainer.layoutParams = layoutParams
            }
        }

        // add contacts window to layout
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_RIGHT) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.rightDrawerContent, ContactsChatFragment(), FRAGMENT_TAG_RIGHT)
                    .commit()
        }

        // The order matters: the menu has to be built for the user before chooseFirstMenu looks up
        // positions in the adapter.
        SynchronizationService.startingService(this)
        updateMenuForUser(AppDelegate.instance.user)
        chooseFirstMenu(savedInstanceState)

        Log.d(TAG, "orientation " + requestedOrientation)
        AppDelegate.checkStoragePermissionGranted(this, REQUEST_PERMISSIONS)
    }

    /**
     * Picks the starting row in this priority: section and item extras from the launching intent,
     * then the saved position, then the config's start menu. Login and logout rows start their
     * flow instead of showing content.
     */
    private fun chooseFirstMenu(savedInstanceState: Bundle?) {
        val sectionIndex = intent.getIntExtra(DRAWER_SECTION, -1)
        val menuIndex = intent.getIntExtra(DRAWER_ITEM_ID, -1)

        if (sectionIndex != -1 && menuIndex != -1) {
            val menu = getMenuByDrawerId(sectionIndex, menuIndex)
            lastSelectedMenuPosition = getPositionForMenu(menu)
        } else {
            if (savedInstanceState != null) {
                // Without a saved value the default is the current lastSelectedMenuPosition, which
                // is -1 on a fresh instance.
                lastSelectedMenuPosition = savedInstanceState.getInt(CURRENT_DRAWER_POSITION, lastSelectedMenuPosition)
                drawerList.setItemChecked(lastSelectedMenuPosition, true)
            } else {
                lastSelectedMenuPosition = getPositionForMenu(AppDelegate.instance.config!!.startMenuItem)
            }
            Log.d("MainActivity", "lastSelectedMenuPosition = " + lastSelectedMenuPosition)
        }

        // A saved position can point past the end of a list that has since become shorter, so it
        // is clamped to the last row.
        if (lastSelectedMenuPosition >= drawerAdapter.count)
            lastSelectedMenuPosition = drawerAdapter.count - 1
        val menu = drawerAdapter.getItem(lastSelectedMenuPosition)
        Log.d(TAG, "menu selected : " + menu?.getTitle(this))
        if (menu != null && menu.isMenuItem) {
            if (menu == ApplicationMenuItemBase.logoutMenu) {
                logOut()
                return
            } else if (menu == ApplicationMenuItemBase.loginMenu) {
                logIn()
                return
            }
            // Only real menu rows become the current position; for any other row the position
            // stays as it was.
            currentDrawerPosition = lastSelectedMenuPosition
        }
        drawerAdapter.selectedItemPosition = lastSelectedMenuPosition
        // currentDrawerPosition and lastSelectedMenuPosition usually match here, so
        // showNextFragment only builds a fragment when none is tagged as current; after recreation
        // the restored fragment is kept.
        nextFragmentClass = menu?.menuType?.fragmentClass
        showNextFragment(menu)
    }

    /**
     * Maps a section index and an item index in the config menu back to the item. Returns null
     * when either index is out of range or the entry at sectionIndex is not a Section; for example
     * (-1, -1), the default extras, gives null.
     */
    private fun getMenuByDrawerId(sectionIndex: Int, item: Int): ApplicationMenuItemBase? {
        if (sectionIndex >= 0 && sectionIndex < (AppDelegate.instance.config?.applicationMenu?.size ?: 0)) {
            val baseSection = AppDelegate.instance.config?.applicationMenu?.get(sectionIndex)
            if (baseSection is Section) {
                val section = baseSection
                if (item >= 0 && item < section.menuItems.size)
                    return section.menuItems[item]
            }
        }
        return null
    }

    /**
     * Rebuilds drawerItems for the given user: it sets hidden flags in the shared config according
     * to login state and person state, then copies the visible, permitted items while keeping the
     * current selection where it can.
     */
    private fun updateMenuForUser(user: User?) {
        val isUserLogin = user != null

        val config = AppDelegate.instance.config ?: return
        allMenuItems = config.applicationMenu

        // Login shows only when logged out and Logout only when logged in; Choose Event hides when
        // there are at most one event, including when the events list is null, and the user badge
        // hides for exhibitors.
        config.getAppMenuLogin()?.isHidden = isUserLogin
        config.getAppMenuLogout()?.isHidden = !isUserLogin
        config.getAppMenuChooseEvent()?.isHidden = (AppDelegate.instance.eventsList?.size ?: 0) <= 1
        config.getAppMenuUserBadge()?.isHidden = user?.person?.personState == PersonState.Exhibitor

        val isExhibitor = user?.person?.personState == PersonState.Exhibitor
        val isTeamMember = user?.person?.personState == PersonState.TeamMember

        // The user section hides when logged out or for exhibitors, the company section shows only
        // for team members, and the exhibitor company section only for exhibitors.
        config.setHiddenSectionCategory(!isUserLogin || isExhibitor, ApplicationMenuType.SectionUser)
        config.setHiddenSectionCategory(!isTeamMember, ApplicationMenuType.SectionCompany)
        config.setHiddenSectionCategory(!isExhibitor, ApplicationMenuType.SectionExhibitorCompany)
        // Read once the sections are hidden for this user, so it is the Messages item they see.
        messageMenuObject = config.getAppMenuMessages()
        updateUnreadedMessagesCount()

        val categoryId: Long? = user?.person?.categoryId
        if (isUserLogin) {
            // Scanned badges are hidden for exhibitors only when someone is logged in; when logged
            // out this flag is left as it was.
            config.getAppMenuUserScannedBadges()?.isHidden = isExhibitor
        }

        // The selected item is captured before the list is cleared so that its new position can be
        // found afterwards.
        val currentItem = drawerItems.getOrNull(currentDrawerPosition)
        // drawerItems is a val, so it is cleared and refilled in place instead of being
        // reassigned.
        drawerItems.clear()

        for (menuItem in allMenuItems) {
            if (menuItem.isHidden)
                continue
            // The elvis binds tighter than >=, so an item with no permission list counts as
            // visible (0 >= 0). Example: a visitors list of [3, 5] with categoryId 5 gives indexOf
            // 1 and the item is visible; categoryId 7 gives -1 and the item is hidden. Users who
            // are not logged in, or have another state, see everything.
            val isVisible = when (user?.person?.personState) {
                PersonState.Visitor -> // visitor
                    menuItem.permission?.visitors?.indexOf(categoryId) ?: 0 >= 0
                PersonState.TeamMember, PersonState.Exhibitor -> // exhibitor
                    menuItem.permission?.exhibitors?.indexOf(categoryId) ?: 0 >= 0
                PersonState.Speaker -> // speakers
                    menuItem.permission?.speakers?.indexOf(categoryId) ?: 0 >= 0
                else -> true
            }
            if (isVisible) {
                // Items flagged for logged-in users are added only when a user is present, even
                // when permissions allow them.
                if (menuItem.isEnableOnlyForLoggedUser) {
                    if (user != null)
                        drawerItems.add(menuItem)
                } else
                    drawerItems.add(menuItem)
            }
        }

        // currentDrawerPosition follows the selected item into the rebuilt list, or is clamped to
        // the last row when that item is gone.
        val newPosition = currentItem?.let { drawerItems.indexOf(it) } ?: -1
        // lastSelectedMenuPosition moves along only when it matched the current position, so
        // showNextFragment still sees no change and leaves the shown fragment alone. Example: both
        // at 4 and the item now at 2, so both become 2.
        if (newPosition >= 0 && lastSelectedMenuPosition == currentDrawerPosition) lastSelectedMenuPosition = newPosition
        // If the selected item disappeared, the position is clamped: position 6 in a rebuilt list
        // of 4 rows becomes 3.
        currentDrawerPosition = if (newPosition >= 0) newPosition else minOf(currentDrawerPosition, maxOf(drawerItems.size - 1, 0))
        drawerList.setItemChecked(currentDrawerPosition, true)

        drawerAdapter.notifyDataSetChanged()
        drawerAdapter.selectedItemPosition = currentDrawerPosition
        setTitle()
    }

    /**
     * Shows the title of the row at currentDrawerPosition, so that position must lie inside
     * drawerItems.
     */
    private fun setTitle() {
        val supportActionBar = supportActionBar
        supportActionBar?.setTitle(drawerItems[currentDrawerPosition].getTitle(this))
    }

    /**
     * Reloads the logged-in user from the database and rebuilds the menu with the value the
     * callback delivers; does nothing when no user is set.
     */
    private fun updateUserInfo() {

        val user = AppDelegate.instance.user ?: return
        Log.d(TAG, "update user: $user")
        user.updateInfoFromDB { person -> updateMenuForUser(person)}
    }

    override fun onPause() {
        super.onPause()
        // Receivers are active only between onResume and onPause, so no badge or menu updates run
        // while the screen is in the background.
        if (registeredReceiver) {
            NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
            NotificationCenter.unregisterReceiver(configUpdateReceiver)

            registeredReceiver = false
        }
    }

    override fun onResume() {
        super.onResume()

        // Event info is refreshed and only the adapter is redrawn; the menu list itself is not
        // rebuilt by this callback.
        AppDelegate.instance.updateEventInfo { drawerAdapter.notifyDataSetChanged() }

        updateUserInfo()
        updateUnreadedMessagesCount()

        AppDelegate.instance.requestBadgeDescription(null)
        // Registration happens on each resume that follows an onPause, which cleared the flag.
        if (!registeredReceiver) {
            NotificationCenter.registerReceiver(mDBUpdatedReceiver, "users_data_updated")
            NotificationCenter.registerReceiver(configUpdateReceiver, "TAG CONFIG UPDATED")
            registeredReceiver = true
        }
    }

    /**
     * Handles navigation requests sent through the companion helpers. Intents without an action
     * are ignored, and an unknown action does nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action ?: return
        when (action) {
            ACTION_MENU_SELECT -> selectMenu(
                    getMenuByDrawerId(
                            intent.getIntExtra(DRAWER_SECTION, -1),
                            intent.getIntExtra(DRAWER_ITEM_ID, -1)))
            // The menu type arrives as its numeric id and is decoded with fromId; a missing extra
            // reads as 0.
            ACTION_MENUTYPE_SELECT -> selectMenuType(ApplicationMenuType.fromId(intent.getIntExtra(TAG_MENUTYPE, 0)))
            // After a logout elsewhere, the menu is rebuilt for whatever user the app now holds.
            ACTION_USER_LOGOUT -> updateMenuForUser(AppDelegate.instance.user)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the drawer position is read back, in chooseFirstMenu; the open flag is written
        // alongside it.
        outState.putInt(CURRENT_DRAWER_POSITION, currentDrawerPosition)
        outState.putBoolean(CURRENT_DRAWER_OPEN, drawerOpen)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("menu\u00a0control main", "onCreateOptionsMenu")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the toolbar home button by opening or closing the drawer; other items
        // go to the base class.
        return if (toggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing again after restore makes the toggle icon match the real drawer state.
        toggle.syncState()
    }

    override fun hideOptionsMenu(): Boolean {
        Log.d("menu\u00a0control main", "hide options menu")
        // Options are hidden while a closable drawer is open; a drawer locked open on a tablet
        // keeps them visible.
        return drawerOpen && !isDrawerLocked
    }

    /**
     * Each item-click handler below records an analytics page with the item's id, then opens the
     * matching profile screen with "is_hierarchy" set and the item in an extra.
     */
    override fun eventItemClicked(eventId: Long) {
        AnalyticService.sendAnalytics(AnalyticPage.Event, eventId)

        val intent = Intent(applicationContext, EventProfileActivity::class.java)
        intent.putExtra("is_hierarchy", true)
        intent.putExtra("com.teldelor.EventProfileActivity.event.id", eventId)
        startActivity(intent)
    }

    override fun speakerItemClicked(speaker: Person) {
        AnalyticService.sendAnalytics(AnalyticPage.Speaker, speaker.id)

        val intent = Intent(applicationContext, SpeakerProfileActivity::class.java)
        intent.putExtra("is_hierarchy", true)
        intent.putExtra("com.teldelor.SpeakerProfileActivity.speaker", speaker)
        startActivity(intent)
    }

    override fun visitorItemClicked(visitor: Person, view: View?, imageId: Int?) {
        AnalyticService.sendAnalytics(AnalyticPage.Visitor, visitor.id)

        val intent = Intent(applicationContext, VisitorProfileActivity::class.java)
        intent.putExtra("is_hierarchy", true)
        intent.putExtra("com.teldelor.VisitorProfileActivity.visitor", visitor)
        startActivity(intent)
    }

    override fun visitorItemClicked(badge: Badge) {
        // A badge without a person is reported with id 0.
        AnalyticService.sendAnalytics(AnalyticPage.Visitor, badge.person?.id ?: 0L)

        val intent = Intent(applicationContext, VisitorProfileActivity::class.java)
        intent.putExtra("is_hierarchy", true)
        intent.putExtra("com.teldelor.VisitorProfileActivity.badge", badge)
        startActivity(intent)
    }

    /**
     * The fragment is stored so that the categories chosen in SessionsCategoriesActivity can be
     * delivered to it in onActivityResult.
     */
    override fun eventsTracksButtonClicked(trackIds: ArrayList<Long>, fragment: SelectedTracksInterface) {
        val intent = Intent(applicationContext, SessionsCategoriesActivity::class.java)
        intent.putExtra("tracks", trackIds)
        startActivityForResult(intent, SELECTED_CATEGORIES_REQUEST_CODE)

        sessionsListFragment = fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is dropped.
        if (resultCode != RESULT_OK)
            return
        // The result extra must be a list of track ids; if it is missing or of another type,
        // nothing is applied.
        if (requestCode == SELECTED_CATEGORIES_REQUEST_CODE && sessionsListFragment != null) {
            @Suppress("UNCHECKED_CAST")
            val selectedCategories = data?.getSerializableExtra("result") as? ArrayList<Long> ?: return

            // The list is turned into a set for the fragment, while analytics get one event per
            // entry in the list, duplicates included.
            val set = HashSet<Long>()
            set.addAll(selectedCategories)
            sessionsListFragment?.setSelectedCategories(set)
            for (track in selectedCategories) {
                AnalyticService.sendAnalytics(AnalyticPage.FilterEventCategory, track)
            }
        }
    }

    override fun exhibitorsItemClicked(exhibitor: Person, options: ActivityOptionsCompat?) {
        AnalyticService.sendAnalytics(AnalyticPage.Exhibitor, exhibitor.id)

        val intent = Intent(applicationContext, ExhibitorProfileActivity::class.java)
        intent.putExtra("is_hierarchy", true)
        intent.putExtra("com.teldelor.demo.exhibitor.ExhibitorProfileActivity.exhibitor", exhibitor)

        // Shared-element options are passed only on Lollipop and later; older versions start the
        // profile without them. Results for request code 75 reach onActivityResult but match no
        // branch there.
        if (options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult(intent, 75, options.toBundle())
        } else {
            startActivityForResult(intent, 75)
        }
    }

    override fun productsItemClicked(product: Product) {
        AnalyticService.sendAnalytics(AnalyticPage.Product, product.id)
        ProductProfileActivity.startFrom(this, product)
    }

    /**
     * Navigation buttons in fragments share the same path as drawer taps.
     */
    override fun navButtonClicked(menu: ApplicationMenuItemBase) {
        selectMenu(menu)
    }

    override fun openMenu() {
        Log.d("menu\u00a0control main", "open drawer")
        drawerLayout.openDrawer(drawerListContainer)
    }

    // select the first drawer item of the given menu type
    private fun selectMenuType(menuType: ApplicationMenuType) {
        for (item in drawerItems) {
            if (item.menuType == menuType) {
                selectMenu(item)
                return
            }
        }
    }

    // select the menu at the drawer position, falling back to the start menu
    private fun selectMenuInPosition(position: Int) {
        Log.d(TAG, "position: $position")
        var menu: ApplicationMenuItemBase? = AppDelegate.instance.config?.startMenuItem
        if (position >= 0 && position < drawerAdapter.count) {
            menu = drawerAdapter.getItem(position)
            if (menu != null && !menu.isMenuItem)
                menu = AppDelegate.instance.config!!.startMenuItem
        }
        selectMenu(menu)
    }

    /**
     * Sets up the switch to selectedMenu. Login, logout and choose-event rows start their own
     * flows and return. Other menu items record their index and fragment class; then either the
     * drawer is closed, and onDrawerClosed shows the fragment, or, with no closable drawer open,
     * the fragment is shown at once.
     */
    private fun selectMenu(selectedMenu: ApplicationMenuItemBase?) {
        if (selectedMenu == null)
            return
        drawerList.isClickable = false // user must wait when select second menu;

        if (selectedMenu.isMenuItem) {
            when (selectedMenu.menuType) {
                ApplicationMenuType.Logout -> {
                    logOut()
                    return
                }
                ApplicationMenuType.Login -> {
                    logIn()
                    return
                }
                ApplicationMenuType.ChooseEvent -> {
                    chooseEvent()
                    return
                }
                else -> {
                    // A menu that is not in drawerItems gives index -1: the adapter highlight is
                    // cleared and the position and pending class stay unchanged.
                    val index = drawerItems.indexOf(selectedMenu)
                    drawerAdapter.selectedItemPosition = index
                    if (index >= 0) {
                        currentDrawerPosition = index
                        nextFragmentClass = selectedMenu.menuType.fragmentClass
                        assert(nextFragmentClass !== null)
                    }
                }
            }
        }
        if (drawerOpen && !isDrawerLocked) {
            drawerLayout.closeDrawer(drawerListContainer)
        } else {
            showNextFragment(selectedMenu)
        }
    }

    private fun chooseEvent() {
        Log.d(TAG, "get login sygnal")
        AppDelegate.startChooseLaunchActivity(this)
    }

    /**
     * Logs out in AppDelegate first, then starts the launch flow with false; logIn starts the same
     * flow with true.
     */
    private fun logOut() {
        Log.d(TAG, "get logout sygnal")
        AppDelegate.instance.userLogOut()
        AppDelegate.startLaunchActivity(this, false)
    }

    private fun logIn() {
        Log.d(TAG, "get login sygnal")
        AppDelegate.startLaunchActivity(this, true)
    }

    private var lastSelectedMenuPosition = -1
    val main = Handler(Looper.getMainLooper())

    /**
     * Builds a new content fragment only when the position changed since the last display or no
     * current fragment exists; it then marks the row, records the position as shown and updates
     * the title.
     */
    private fun showNextFragment(menu: ApplicationMenuItemBase? = null) {
        val currentFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CURRENT)
        if (lastSelectedMenuPosition != currentDrawerPosition || currentFragment == null) {
            showFragment(currentFragment, menu)
        }
        drawerList.setItemChecked(currentDrawerPosition, true)

        lastSelectedMenuPosition = currentDrawerPosition
        setTitle()
    }

    /**
     * Creates the pending fragment class with arguments for the menu type and puts it in the
     * content frame under the current-fragment tag. It returns null without doing anything when no
     * class is pending, for example when showNextFragment runs after a deferred switch has already
     * happened.
     */
    private fun showFragment(prevFragment: Fragment?, menu: ApplicationMenuItemBase?): Fragment? {
        val fragmentManager = supportFragmentManager

        synchronized(this) {
            val nextFragmentClass = this.nextFragmentClass ?: return null

            val fragment = Fragment.instantiate(this@MainActivity, nextFragmentClass.name)
            val arguments = Bundle()
            when (menu?.menuType) {
                ApplicationMenuType.Contacts -> {
                    // Contacts info is a sorted set, copied into an ArrayList so it can go into
                    // the bundle; a missing item gives an empty list.
                    val info = (menu as? ContactsDataMenuItem)?.info ?: sortedSetOf<ContactsDataMenuDescription>()
                    arguments.putParcelableArrayList("argument", ArrayList(info.toList()))
                }
                ApplicationMenuType.Socials -> {
                    val info = (menu as? SocialMenuItem)?.info
                    if (info != null) {
                        // Socials use their own argument key and add it only when info exists,
                        // while Custom, AboutExpo and Documents always pass a list, empty if
                        // needed.
                        arguments.putParcelableArrayList("SocialFragment arguments", info)
                    }
                }
                ApplicationMenuType.AboutExpo, ApplicationMenuType.Custom -> {
                    val info = (menu as? CustomDataMenuItem)?.info ?: ArrayList()
                    arguments.putParcelableArrayList("argument", info)
                }
                ApplicationMenuType.Documents -> {
                    val info = (menu as? DocumentMenuItem)?.info ?: ArrayList()
                    arguments.putParcelableArrayList("argument", info)
                }
                ApplicationMenuType.FavoriteProducts -> {
                    arguments.putBoolean("favorite argument", true)
                }
                ApplicationMenuType.ExhibitorProducts -> {
                    // For an exhibitor user the products belong to their own person id; otherwise
                    // to the exhibitor the person is attached to; 0 when there is no person.
                    var exhibitorId = 0L
                    val user = AppDelegate.instance.user
                    val state = user?.person?.personState
                    if (state != null && state == PersonState.Exhibitor) {
                        val exhibitor = AppDelegate.instance.user?.person
                        exhibitorId = exhibitor?.id ?: 0L
                    } else {
                        val person = AppDelegate.instance.user?.person
                        exhibitorId = person?.exhibitorId ?: 0L
                    }
                    arguments.putLong("exhibitor", exhibitorId)
                }
                else -> {}
            }

            fragment.arguments = arguments

            val ft = fragmentManager.beginTransaction()
            // With no current fragment the new one is added, otherwise it replaces the old one,
            // which is first told to cancel its query task if it supports that.
            if (prevFragment == null) {
                ft.add(R.id.content_frame, fragment, FRAGMENT_TAG_CURRENT)
            } else {
                ft.replace(R.id.content_frame, fragment, FRAGMENT_TAG_CURRENT)
                if (prevFragment is FragmentDetachInterface) {
                    prevFragment.cancelQueryTask()
                }
            }

            ft.commit()
            // The orientation rule for the new fragment applies right after the commit, and
            // clearing the pending class stops a later call from building it again.
            checkOrientation(nextFragmentClass)
            this.nextFragmentClass = null
            return fragment
        }
    }

    /**
     * The user badge screen is forced to portrait; every other fragment returns to the user's
     * orientation setting. requestedOrientation is written only when it differs.
     */
    private fun checkOrientation(nextFragmentClass: Class<*>?) {
        val rotation = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        Log.d(TAG, "current rotation: (1,3 for landscape)$rotation")

        val orientation = requestedOrientation
        if (nextFragmentClass == UserBadgeFragment::class.java) {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            Log.d(TAG, "setRequestedOrientation portrait")
        } else {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
            Log.d(TAG, "setRequestedOrientation sensor")
        }
    }

    private fun hideSoftKeyboard() {
        // With no focused view there is no window token, so the keyboard is left alone.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }

    /**
     * For a menu item, returns its row, or the first menu-item row if it is absent. For null or a
     * non-menu entry, returns the first menu-item row. Returns -1 when the adapter has no menu
     * items. Example: rows [header, A, B] and a menu C not in the list gives 1.
     */
    fun getPositionForMenu(menu: ApplicationMenuItemBase?): Int {
        var defaultPosition = -1
        if (menu != null && menu.isMenuItem) {
            val size = drawerAdapter.count
            for (i in 0 until size) {
                val item = drawerAdapter.getItem(i)
                if (item == menu) {
                    return i
                } else if (defaultPosition == -1 && item != null && item.isMenuItem)
                    defaultPosition = i
            }
            return defaultPosition
        }
        val size = drawerAdapter.count
        for (i in 0 until size) {
            val item = drawerAdapter.getItem(i)
            if (item != null && item.isMenuItem) {
                return i
            }
        }
        return defaultPosition
    }

    override fun onSponsorSelectred(sponsor: Sponsor) {
        AppDelegate.onSponsorPageItemClicked(this, sponsor)
    }

    override fun onBackPressed() {
        // Back first closes an open left drawer, but a drawer locked open on a tablet leaves the
        // press unhandled. Next it closes the right drawer, then lets the registered listener
        // consume it, and finally asks before finishing the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (drawerOpen && !isDrawerLocked) {
                drawerLayout.closeDrawer(drawerListContainer)
            }
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else if (onBackPressedListener != null && onBackPressedListener!!.onBackPressed()) {
            // handled by the listener
        } else {
            // show alert
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Exit")
            alertDialog.setMessage("Are you sure you want to exit?")

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", DialogInterface.OnClickListener { di, which -> finish() })
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", DialogInterface.OnClickListener { di, which -> alertDialog.dismiss() })
            alertDialog.setIcon(R.mipmap.ic_launcher)
            alertDialog.show()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //////////	 ChatFragment.ChatFragmentInteractionListener
    ////////////////////////////////////////////////////////////////////////////////
    override fun onChatFragmentShowContactsList() {
        // Toggles the right contacts drawer from the chat screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            drawerLayout.openDrawer(GravityCompat.END)
        }
    }

    override fun onChatFragmentAppeared(isAppeared: Boolean) {
        // The right drawer can be swiped open only while a chat fragment reports itself visible.
        drawerLayout.setDrawerLockMode(
                if (isAppeared) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                GravityCompat.END)
    }

    ////////////////////////////////////////////////////////////////////////////////
    //////////	 ContactsChatFragment.ContactsChatInterfaceListener
    ////////////////////////////////////////////////////////////////////////////////
    override fun onContactSelected(contact: Person) {
        // Picking a contact closes both drawers; the contact goes to the content fragment only
        // when that fragment is a ChatFragment.
        drawerLayout.closeDrawers()
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CURRENT)
        if (fragment is ChatFragment) {
            fragment.addContact(contact)
        }
    }

    override fun onMeetingRequest(fromFragment: TinderSwipeFragment, item: MatchingTinderCard) {
        // Cards without a person are ignored; otherwise a meeting request or chat with that person
        // opens.
        item.profile.person?.let { MeetingRequestActivity.startMeeting(this, it) }
    }

    override fun onMessageRequest(fromFragment: TinderSwipeFragment, item: MatchingTinderCard) {
        item.profile.person?.let { ChatActivity.startChat(this, it) }
    }

    override fun showInfo(fragment: Fragment, type: ShowInfoInterface.InfoType, textId: Int) {
        // Resolves the string resource and shows it as a long toast; the fragment and info type
        // are not used.
        showInfo(fragment, type, getString(textId))
    }

    override fun showInfo(fragment: Fragment, type: ShowInfoInterface.InfoType, errorPhrase: String) {
        Toast.makeText(this, errorPhrase, Toast.LENGTH_LONG).show()
    }

    /**
     * Asks the database for the logged-in user's unread count and writes it as the badge text of
     * the Messages item.
     */
    private fun updateUnreadedMessagesCount() {
        if (AppDelegate.instance.isUserLoggedIn) {
            val userId = AppDelegate.instance.userId
            AppDelegate.instance.dbHelper?.getUnreadedContactsMessagesCount(userId, OnFinishQueryListener<Int> { result ->
                if (messageMenuObject != null && AppDelegate.instance.isUserLoggedIn && userId == AppDelegate.instance.userId) {
                    messageMenuObject?.badgeText = (
                            if (result != null && result != 0)
                                result.toString()
                            else
                                ""
                    )
                    drawerAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Camera and storage requests share REQUEST_PERMISSIONS, so each returned permission is
     * dispatched by its name.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // make sure it's our request code
        if (requestCode == REQUEST_PERMISSIONS) {
            for (index in permissions.indices){
                when (permissions[index]) {
                    Manifest.permission.CAMERA -> {
                        // The camera listener gets the grant result once and is then dropped, so
                        // each request needs a new listener.
                        if (onCameraPermissionListener != null) {
                            onCameraPermissionListener?.let {
                                val isAccepted = grantResults[index] == PackageManager.PERMISSION_GRANTED
                                it.didCameraPermissionAccepted(isAccepted)
                            }
                            onCameraPermissionListener = null
                        }
                    }
                    // The storage callback is cleared before it runs, so when both read and write
                    // come back in the same result it runs only once.
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0])
                        Log.v(TAG, "Permission: " + permissions[1] + "was " + grantResults[1])
                        // Runs once for the request, then cleared.
                        val onFinish = onRequestFinish
                        onRequestFinish = null
                        onFinish?.invoke()
                    }
                }
            }
        }
    }

    override fun requestWriteExternalPermission(onFinish: () -> Unit): Boolean {
        // The callback is stored before the check, so it runs later from
        // onRequestPermissionsResult when a request is shown; the return value comes from
        // AppDelegate's check.
        onRequestFinish = onFinish
        return AppDelegate.checkStoragePermissionGranted(this, REQUEST_PERMISSIONS)
    }

    /**
     * Returns true when the camera is usable right away: already granted, or below Android M where
     * it is granted at install. Returns false when a request was issued, and the stored listener
     * gets the answer later.
     */
    fun requestCameraPermissions(listener: OnCameraPermissionInterface): Boolean {
        onCameraPermissionListener = listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val perms = ArrayList<String>()
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AppDelegate.instance.isCameraAccepted = true
            } else {
                perms.add(Manifest.permission.CAMERA)
            }

            if (perms.size > 0) {
                // When a rationale is due, the request waits until the user taps OK on an
                // indefinite snackbar.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok) { requestPermissions(perms.toTypedArray(), REQUEST_PERMISSIONS) }
                            .show()
                } else
                    requestPermissions(perms.toTypedArray(), REQUEST_PERMISSIONS)
                return false
            }
        } else {
            AppDelegate.instance.isCameraAccepted = true
        }
        return true
    }

    companion object {

        private const val TAG = "MainActivity"
        const val ACTION_MENU_SELECT = "action menu select"
        const val ACTION_MENUTYPE_SELECT = "action menu type select"
        const val ACTION_USER_LOGOUT = "action user logout"
        const val DRAWER_ITEM_ID = "drawer_item_id"
        const val DRAWER_SECTION = "menu section"
        private const val CURRENT_DRAWER_POSITION = "current drawerLayout position"
        private const val CURRENT_DRAWER_OPEN = "drawer_opened"
        private const val FRAGMENT_TAG_CURRENT = "current_fragment"
        private const val FRAGMENT_TAG_ADVERTISE = "fragment advertise"
        private const val FRAGMENT_TAG_RIGHT = "fragment right"
        private const val REQUEST_PERMISSIONS = 200

        private const val TAG_MENUTYPE = "menu type to select"

        const val SELECTED_CATEGORIES_REQUEST_CODE = 1

        @JvmStatic
        fun selectMenu(context: Context, menu: ApplicationMenuItemBase?) {
            // Finds the section index and item index of menu in the config and reopens
            // MainActivity with them, clearing activities above it; onNewIntent maps them back
            // through getMenuByDrawerId. A menu not found in any Section starts nothing.
            AppDelegate.instance.config?.let { config ->
                config.applicationMenu?.let { menus ->
                    for (i in 0 until menus.size) {
                        val baseSection = menus[i]
                        if (baseSection is Section) {
                            val section = baseSection
                            val menuIndex = section.menuItems.indexOf(menu)
                            if (menuIndex > -1) {
                                val intent = Intent(context, MainActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra(DRAWER_SECTION, i)
                                intent.putExtra(DRAWER_ITEM_ID, menuIndex)
                                intent.action = ACTION_MENU_SELECT
                                context.startActivity(intent)
                                return
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun selectMenuType(context: Context, menuType: ApplicationMenuType) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(TAG_MENUTYPE, menuType.id)
            intent.action = ACTION_MENUTYPE_SELECT
            context.startActivity(intent)
        }
    }
}
