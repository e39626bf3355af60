/*
 * Shows the signed-in user's own profile. onCreate reads the current person and the stored
 * connections count once from AppDelegate. onViewCreated then builds the detail list, the header
 * and the two-button bar from those values. Which rows and header fields appear depends on whether
 * the person is an exhibitor and on config flags, and a missing config counts as every flag being
 * off. The fragment is also the header's edit-image listener, so onClick opens
 * ProfileImageActivity when that image is tapped.
 */
package com.teldelor.demo.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.activities.ProfileImageActivity
import com.teldelor.demo.adapters.ContactDetailsAdapter
import com.teldelor.demo.adapters.ContactDetailsAdapter.Info
import com.teldelor.demo.adapters.ContactDetailsAdapter.InfoType
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.menu.ApplicationMenuType
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.views.EPDoubleButtonLayout
import com.teldelor.demo.ui.views.EPVisitorHeaderLayout
import com.teldelor.demo.ui.extensions.requireView

class MyProfileFragment: Fragment(), View.OnClickListener {

    /**
     * Null when no user is signed in; onViewCreated then skips the detail list and header and only
     * sets up the button bar.
     */
    private var visitor: Person? = null
    /**
     * Read once in onCreate, with a missing dbHelper giving 0; because the instance is retained, a
     * rebuilt view shows the same count.
     */
    private var connections: Int = 0

    companion object {
        private const val TAG = "MyProfileFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance is not recreated on configuration changes, so visitor, connections
        // and the analytics call in this method are not repeated for a new view.
        retainInstance = true
        setHasOptionsMenu(true)
        val user = AppDelegate.getInstance().user
        this.visitor = user?.person
        this.connections = AppDelegate.getInstance().dbHelper?.getConnectionsCount() ?: 0
        AnalyticService.sendAnalytics(AnalyticPage.Profile)

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val visitor = this.visitor
        if (visitor != null) {
            // Rows are added in display order: description for exhibitors only, then address,
            // company for non-exhibitors only, then position.
            val info = ArrayList<Info>()
            if (visitor.personState == PersonState.Exhibitor) {
                // A person whose state is Exhibitor but which is not an Exhibitor instance yields
                // null here and simply gets no description row.
                val exhibitor = visitor as? Exhibitor
                if (exhibitor != null && !TextUtils.isEmpty(exhibitor.description)) {
                    info.add(Info(InfoType.Description, exhibitor.description!!))
                }
            }
            // The address row also needs the config flag, so a null config hides it even when an
            // address is present.
            if (!TextUtils.isEmpty(visitor.address) &&
                    AppDelegate.getInstance().getConfig()?.isEnableVisitorAddressShow ?: false) {
                info.add(Info(InfoType.Address, visitor.address!!))
            }
            if (visitor.personState != PersonState.Exhibitor) {
                if (!TextUtils.isEmpty(visitor.companyname)) {
                    info.add(Info(InfoType.Company, visitor.companyname!!))
                }
            }
            if (!TextUtils.isEmpty(visitor.position)) {
                info.add(Info(InfoType.Position, visitor.position!!))
            }
            // With no rows the list gets no adapter, and the empty-details text is shown in its
            // place.
            if (info.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.non_contact_details).visibility = View.GONE
                requireView().findViewById<ListView>(R.id.list_view).adapter = ContactDetailsAdapter(info)
            } else {
                requireView().findViewById<TextView>(R.id.non_contact_details).visibility = View.VISIBLE
            }
            val header = requireView().findViewById<EPVisitorHeaderLayout>(R.id.header)
            header.setName(visitor.title)
            header.setLocation(visitor.location)
            // For exhibitors the header's position and company are cleared, although position can
            // still appear as a list row.
            if (visitor.personState != PersonState.Exhibitor) {
                header.setPosition(visitor.position)
                header.setCompany(visitor.companyname)
            } else {
                header.setPosition(null)
                header.setCompany(null)
            }
            // Passing null when photo editing is disabled means taps on the edit image never reach
            // this fragment's onClick.
            header.setEditImageListener(if (AppDelegate.getInstance().getConfig()?.isEnableEditUserPhoto ?: false) this else null)
            header.getImageView().setImageSource(visitor)
        }
        // The plural string is used only above one, so both 0 and 1 use R.string.connection; for
        // example, 0 gives "0 " plus the singular string, and 5 gives "5 " plus the plural string.
        val connectionsButtonText = connections.toString() + " " + resources.getString(
                if (connections > 1) {
                    R.string.connections
                } else {
                    R.string.connection
                })
        val dbl = requireView().findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        dbl.setBackgroundColor(ColorManager.getPrimaryTintColor())
        dbl.lButtonText = connectionsButtonText
        dbl.rButtonText = dbl.resources.getString(R.string.my_messages)
        dbl.addIconRButton(ContextCompat.getDrawable(dbl.context,
                R.drawable.exhibitor_message))
        dbl.addIconLButton(ContextCompat.getDrawable(dbl.context,
                R.drawable.exhibitor_star))
        dbl.setOnClickListenerLButton(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The visitor's state is read at click time, and a null visitor falls through to
                // the plain Connections screen.
                MainActivity.selectMenuType(
                        dbl.context,
                        if (this@MyProfileFragment.visitor?.personState == PersonState.Exhibitor)
                            ApplicationMenuType.ExhibitorConnections
                        else
                            ApplicationMenuType.Connections
                )
            }
        })
        dbl.setOnClickListenerRButton(object : View.OnClickListener {
            override fun onClick(view: View?) {
                MainActivity.selectMenuType(dbl.context, ApplicationMenuType.Messages)
            }
        })
        // The bar is shown if either feature is enabled, and each button is then enabled by its
        // own flag. For example, with messaging only, the bar is visible and the left button is
        // disabled.
        dbl.visibility = if (AppDelegate.getInstance().getConfig()?.isEnableConnection ?: false ||
                        AppDelegate.getInstance().getConfig()?.isEnableMessaging ?: false) {
            View.VISIBLE
        } else {
            View.GONE
        }
        dbl.setEnableLButton(AppDelegate.getInstance().getConfig()?.isEnableConnection ?: false)
        dbl.setEnableRButton(AppDelegate.getInstance().getConfig()?.isEnableMessaging ?: false)
    }

    /**
     * The when matches the clicked view by equality against the header's edit image, and any other
     * view is ignored.
     */
    override fun onClick(view: View) {
        val header = requireView().findViewById<EPVisitorHeaderLayout>(R.id.header)
        when (view) {
            header?.getEditImage() -> {
                val intent = Intent(AppDelegate.getInstance().context,
                        ProfileImageActivity::class.java)
                intent.putExtra("is_hierarchy", true)
                startActivity(intent)
            }
        }
    }

}
