/*
 * Shows posts from Facebook, Twitter, Pinterest and YouTube together in one staggered grid, and
 * opens a tapped post in the matching app or a browser. onCreate reads which networks are enabled
 * and starts clients from the cached social configuration. It then asks the "social" endpoint for
 * a fresh configuration, which comes back through receiveResponse. When the configuration changes,
 * resetSocial drops the old clients and posts, and startSocialRequests creates new ones. Each
 * client's result is posted to the main looper and appended to its own list, and handleResponse
 * then redraws the grid from all four lists and hides the spinner. With retainInstance set, the
 * lists, clients and cached configuration stay on this one instance while its views are rebuilt.
 */
package com.teldelor.demo.fragments.social

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.SocialAdapter
import com.teldelor.demo.models.menu.SocialAppMenuDescription
import com.teldelor.demo.models.social.Facebook
import com.teldelor.demo.models.social.Pinterest
import com.teldelor.demo.models.social.SocialPost
import com.teldelor.demo.models.social.SocialRequestListener
import com.teldelor.demo.models.social.TwitterSearch
import com.teldelor.demo.models.social.Youtube
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest

import java.io.IOException
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject
import com.teldelor.demo.ui.extensions.requireView

class SocialFragment : Fragment(), SocialAdapter.OnSocialItemClickListener, ApiCommunicatorReceiver {

    private val scheduleTaskExecutor = Executors.newSingleThreadExecutor()

    /**
     * Each flag is true only when the ARGUMENT list contains the matching menu description. They
     * all stay false when the arguments or the list are missing.
     */
    private var facebookEnable: Boolean = false
    private var twitterEnable: Boolean = false
    private var pinteresEnable: Boolean = false
    private var youtubeEnable: Boolean = false
    private var linkedinEnable: Boolean = false

    /**
     * True while posts are still expected. updateListView reads it so that the empty view is not
     * shown while requests are running.
     */
    private var visibleProgress: Boolean = false

    /**
     * Raw configuration JSON last used to start clients. receiveResponse compares new responses
     * with it to decide whether anything must be reset.
     */
    private var socialData: String? = null

    /**
     * A non-null client means a request was already started for the current configuration.
     * startSocialRequests skips such clients, and resetSocial sets them back to null.
     */
    private var facebook: Facebook? = null
    private var twitter: TwitterSearch? = null
    private var pinterest: Pinterest? = null
    private var youtube: Youtube? = null

    /**
     * Posts collected per network, always changed on the main thread. They grow with every
     * successful callback and are cleared only in resetSocial.
     */
    internal val facebookList = ArrayList<SocialPost>()
    internal val twitterList = ArrayList<SocialPost>()
    internal val pinterestList = ArrayList<SocialPost>()
    internal val youtubeList = ArrayList<SocialPost>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle, or no list under ARGUMENT, every network stays disabled.
        arguments?.also {
            (it.getParcelableArrayList<Parcelable>(ARGUMENT) as ArrayList<SocialAppMenuDescription>?)?.also {
                facebookEnable = it.contains(SocialAppMenuDescription.Facebook)
                twitterEnable = it.contains(SocialAppMenuDescription.Twitter)
                pinteresEnable = it.contains(SocialAppMenuDescription.Pinterest)
                youtubeEnable = it.contains(SocialAppMenuDescription.Youtube)
                linkedinEnable = it.contains(SocialAppMenuDescription.LinkedIn)
            }
        }

        // The spinner starts visible only if at least one network that is requested here is
        // enabled. newInstance passes no ARGUMENT, so all flags stay false.
        visibleProgress = facebookEnable || twitterEnable || pinteresEnable || youtubeEnable

        // Keeps this instance, with its lists and running clients, when the activity is recreated,
        // so onCreate and initializeSocialList run only once per instance.
        retainInstance = true

        initializeSocialList()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items added by the activity or other fragments, so the toolbar shows no menu
        // while this fragment is active.
        menu?.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_social, container, false)
        // Needed, or onCreateOptionsMenu is never called and the menu is not cleared.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.socialList).also {
            // The column count depends on the current orientation and on whether the device is a
            // tablet.
            it.layoutManager = StaggeredGridLayoutManager(getRowCount(resources.configuration.orientation), StaggeredGridLayoutManager.VERTICAL)
        }

        val spacing = resources.getDimensionPixelSize(R.dimen.social_space)
        val itemDecoration = SpacesItemDecoration(spacing)

        // The view is new each time onViewCreated runs, so the decoration is added only once per
        // RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.socialList).addItemDecoration(itemDecoration)

        // Restores the spinner state on the new view, because visibleProgress outlives the views.
        requireView().findViewById<ProgressBar>(R.id.socialProgressBar).visibility = if (visibleProgress) View.VISIBLE else View.GONE

        updateListView()
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        requireView().findViewById<RecyclerView>(R.id.socialList).also {
            // Builds a new layout manager so the column count matches the new orientation.
            // newConfig!! throws if the configuration is null.
            it?.layoutManager = StaggeredGridLayoutManager(getRowCount(newConfig!!.orientation), StaggeredGridLayoutManager.VERTICAL)
        }
    }


    /**
     * Columns: landscape gives 4 on a tablet and 3 otherwise. Portrait gives 3 on a tablet and 2
     * otherwise. Any other orientation value keeps the default of 2.
     */
    private fun getRowCount(orientation: Int): Int {
        val isTablet = resources.getBoolean(R.bool.isTablet)
        var row = 2
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isTablet)
                row = 4
            else
                row = 3
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            if (isTablet)
                row = 3
        return row
    }

    override fun onSocialItemClick(item: SocialPost) {
        activity?.also {
            // Clicks that arrive while the activity is closing are ignored.
            if (it.isFinishing)
                return@also
            // Posts with a null or empty link do nothing when tapped.
            if (!TextUtils.isEmpty(item.link)) {
                var intent: Intent?
                when (item.type) {
                    SocialPost.SocialPostType.Facebook -> intent = intentForFacebookPost(item)
                    SocialPost.SocialPostType.Twitter -> intent = intentForTwitterPost(item)
                    SocialPost.SocialPostType.Pinterest,
                    SocialPost.SocialPostType.Youtube -> intent = null
                    else -> intent = null
                }

                if (intent != null) {
                    startActivity(intent)
                } else {
                    var baseUri = Uri.parse(item.link)
                    if (TextUtils.isEmpty(baseUri.scheme)) {
                        baseUri = Uri.parse("http://" + item.link!!)
                    }
                    intent = Intent(Intent.ACTION_VIEW, baseUri)
                    // The intent starts only if some activity can handle it, so a link nothing can
                    // open is silently ignored.
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(intent)
                    }
                }


            }
        }

    }

    private fun intentForFacebookPost(item: SocialPost): Intent {
        var uri: Uri
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which sends control to the web-link fallback in the catch block.
            activity?.packageManager?.getApplicationInfo("com.facebook.katana", 0)
            uri = Uri.parse("fb://post/" + item.postId)
        } catch (ignored: PackageManager.NameNotFoundException) {
            uri = Uri.parse(item.link)
            if (TextUtils.isEmpty(uri.scheme)) {
                uri = Uri.parse("https://" + item.link)
            }
        }
        return Intent(Intent.ACTION_VIEW, uri)
    }

    private fun intentForTwitterPost(item: SocialPost): Intent {
        var uri: Uri
        try {
            // Same check as for Facebook. When the app is installed, a status URI built from
            // postId is used instead of the web link.
            activity?.packageManager?.getApplicationInfo("com.twitter.android", 0)
            uri = Uri.parse("twitter://status?status_id=" + item.postId)
        } catch (ignored: PackageManager.NameNotFoundException) {
            uri = Uri.parse(item.link)
            if (TextUtils.isEmpty(uri.scheme)) {
                uri = Uri.parse("https://" + item.link)
            }
        }
        return Intent(Intent.ACTION_VIEW, uri)
    }

    /**
     * Starts right away from the cached configuration if there is one, then asks for a fresh copy.
     * The fresh copy arrives in receiveResponse or receiveError with tag TAG.
     */
    private fun initializeSocialList() {
        Log.d(TAG, "initializeSocialList")
        socialData = AppDelegate.instance.getSocialData()

        if (!TextUtils.isEmpty(socialData)) {
            Log.d(TAG, "socialData: $socialData")
            startSocialRequests()
            updateListView()
        }

        try {
            // The request sends no parameters. An IOException here is only printed, so the
            // fragment keeps whatever it built from the cache.
            ApiRequest().receiveGet("social", HashMap<String, String>(), TAG, this)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Redraws the grid from all four lists. It is called from onViewCreated, from the reset path
     * for an empty configuration, and after each successful client callback.
     */
    private fun updateListView() {
        Log.d(TAG, "updateListView")

        // Nothing changes while the fragment is not visible. The lists keep their posts, so a
        // later call can still show them.
        if (isVisible) {
            if (facebookList.size > 0
                    || twitterList.size > 0
                    || pinterestList.size > 0
                    || youtubeList.size > 0) {
                requireView().findViewById<TextView>(R.id.socialEmptyView)?.visibility = View.GONE
                // Posts are on screen, so the empty view must not reappear on a later call.
                visibleProgress = false

                // The adapter is created only once per RecyclerView, with this fragment as the
                // click listener. Later calls reuse it.
                if (requireView().findViewById<RecyclerView>(R.id.socialList)?.adapter == null) {
                    requireView().findViewById<RecyclerView>(R.id.socialList)?.adapter = SocialAdapter(context!!).also { it.listener = this }
                }
                (requireView().findViewById<RecyclerView>(R.id.socialList)?.adapter as? SocialAdapter)?.also {
                    // All collected posts are handed over together, in a fixed order: Facebook,
                    // Twitter, Pinterest, then YouTube.
                    val socialPosts = ArrayList<SocialPost>()
                    socialPosts.addAll(facebookList)
                    socialPosts.addAll(twitterList)
                    socialPosts.addAll(pinterestList)
                    socialPosts.addAll(youtubeList)
                    it.addItems(socialPosts)
                }

            } else if (!visibleProgress) {
                requireView().findViewById<TextView>(R.id.socialEmptyView)?.visibility = View.VISIBLE
            }
        }
    }

    override fun receiveResponse(response: String, tag: String) {
        Log.d(TAG, "receiveResponse: $response")

        // An empty array means no social sources are set up, so the spinner is hidden and an
        // earlier configuration's posts are dropped. A response equal to the cached socialData
        // does nothing else, because initializeSocialList already started requests from that cache.
        if ("[]" == response) {
            visibleProgress = false
            view?.findViewById<ProgressBar>(R.id.socialProgressBar)?.visibility = View.GONE
            if (socialData != response) {
                resetSocial(response)
                updateListView()
            }
        } else if (socialData != response) {
            visibleProgress = true
            view?.findViewById<ProgressBar>(R.id.socialProgressBar)?.visibility = View.VISIBLE
            resetSocial(response)
            startSocialRequests()
        }
    }

    /**
     * Takes a new configuration: drops the running clients, the loaded posts and the shown list,
     * and caches the response.
     */
    private fun resetSocial(response: String) {
        socialData = response
        // Each client is set to null after cancelRequest so that startSocialRequests builds a new
        // one from the new configuration.
        facebook?.cancelRequest()
        facebook = null
        facebookList.clear()
        twitter?.cancelRequest()
        twitter = null
        twitterList.clear()
        pinterest?.cancelRequest()
        pinterest = null
        pinterestList.clear()
        youtube?.cancelRequest()
        youtube = null
        youtubeList.clear()

        // Empties the adapter shown on screen, if there is one, so posts from the old
        // configuration disappear at once.
        view?.findViewById<RecyclerView>(R.id.socialList)?.adapter.also {
            (it as? SocialAdapter)?.clearAll()
        }

        // Saves the response so the next initializeSocialList can start from it before the network
        // answers.
        AppDelegate.instance.putSocialData(response)
    }

    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        // The snackbar is shown only while the fragment is attached, which also keeps activity!!
        // from throwing. The error code and reason are not shown.
        if (isAdded) {
            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.something_wrong, Snackbar.LENGTH_LONG)
            val snackBarView = snackbar.view
            snackBarView.setBackgroundColor(Color.RED)
            snackbar.show()
        }
    }

    override fun noInternetConnection(tag: String) {
        Log.e(TAG, "noInternetConnection")
        if (isAdded) {
            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.no_internet_connection, Snackbar.LENGTH_LONG)
            val snackBarView = snackbar.view
            snackBarView.setBackgroundColor(Color.RED)
            snackbar.show()
        }
    }


    /**
     * Parses socialData once and passes the same JSONObject to each enabled network that has no
     * client yet. If parsing throws, no new client is created. The LinkedIn flag is never used
     * here.
     */
    private fun startSocialRequests() {
        Log.d(TAG, "startSocialRequests")
        try {
            // Clients call back on their own threads, so the results are posted to the main looper
            // through this handler.
            val handler = Handler(Looper.getMainLooper())
            val jsonObject = JSONObject(socialData)

            if (facebookEnable && facebook == null) {
                facebook = Facebook(jsonObject)
                facebook!!.requestInThread(object : SocialRequestListener {
                    override fun callBack(list: ArrayList<SocialPost>?, error: ApiError?) {
                        // Lists are filled and handleResponse runs on the main looper, because
                        // the main thread reads the lists and handleResponse changes views.
                        handler.post {
                            if (list != null) {
                                Log.d(TAG, "list: $list")
                                facebookList.addAll(list)
                            }
                            handleResponse(list, error)
                        }
                    }
                })

            }

            // Clients are started in the order Facebook, Pinterest, YouTube, Twitter, but their
            // callbacks can arrive in any order.
            if (pinteresEnable && pinterest == null) {
                pinterest = Pinterest(jsonObject)
                pinterest!!.requestInThread(object : SocialRequestListener {
                    override fun callBack(list: ArrayList<SocialPost>?, error: ApiError?) {
                        handler.post {
                            if (list != null) {
                                Log.d(TAG, "list: $list")
                                pinterestList.addAll(list)
                            }
                            handleResponse(list, error)
                        }
                    }
                })

            }

            if (youtubeEnable && youtube == null) {
                youtube = Youtube(jsonObject)
                youtube!!.requestInThread(object : SocialRequestListener {
                    override fun callBack(list: ArrayList<SocialPost>?, error: ApiError?) {
                        handler.post {
                            if (list != null) {
                                Log.d(TAG, "list: $list")
                                youtubeList.addAll(list)
                            }
                            handleResponse(list, error)
                        }
                    }
                })
            }

            if (twitterEnable && twitter == null) {
                twitter = TwitterSearch(jsonObject)
                twitter!!.requestInThread(object : SocialRequestListener {
                    override fun callBack(list: ArrayList<SocialPost>?, error: ApiError?) {
                        handler.post {
                            if (list != null) {
                                Log.d(TAG, "list: $list")
                                twitterList.addAll(list)
                            }
                            Log.d(TAG, "list: $list")
                            handleResponse(list, error)
                        }
                    }
                })
            }

        } catch (ex: JSONException) {
            Log.e(TAG, "receiveResponse", ex)
        }

    }

    /**
     * Runs once for each finished client. On success it redraws the grid, and on failure it only
     * logs. In both cases the spinner is hidden after the first callback, even while other clients
     * are still loading.
     */
    internal fun handleResponse(list: List<SocialPost>?, error: ApiError?) {
        Log.d(TAG, "handleResponse")
        if (error == null) {
            updateListView()
        } else {
            Log.e(TAG, "handleResponse: error: " + error.message)
        }
        visibleProgress = false
        view?.findViewById<ProgressBar>(R.id.socialProgressBar)?.visibility = View.GONE
    }

    companion object {

        /**
         * Bundle key for the ArrayList of SocialAppMenuDescription values that onCreate reads.
         */
        const val ARGUMENT = "SocialFragment arguments"

        private const val TAG = "SocialFragment"

        /**
         * The arguments bundle is set but empty. A caller can put the ARGUMENT list into
         * fragment.arguments before onCreate runs to enable networks.
         */
        fun newInstance(): SocialFragment {

            val args = Bundle()

            val fragment = SocialFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
