/*
 * Turns a list of people into rows built from visitors_list_item, and filters them by whether the
 * typed text appears anywhere in the title, ignoring case. Each row keeps a Holder in its view
 * tag. The Holder looks up its views and applies ColorManager colors once, then fill rebinds the
 * texts and visibilities each time the row is reused. Whether a row offers the favorite star
 * depends on login, the connection setting in the app config, and the userId worked out once when
 * the adapter is built. Star clicks go to a StarClickListener that each Holder owns, which is
 * handed the adapter's OnChangeFavoriteListener.
 */
package com.teldelor.demo.adapters.selectable

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage

import java.util.Locale

open class PersonsAdapter<T : Person>(context: Context, persons: ArrayList<T>, private var listener: OnChangeFavoriteListener? = null) : CustomArrayAdapter<T>(context, 0, persons) {

	companion object {
		private const val TAG = "PersonsAdapter"
	}

	// Exhibitors may star their own entry; everyone else gets -1 so no item is excluded
	private val userId: Long

	/**
	 * Only a logged-in person whose state is not Exhibitor gets their real id. Every other case
	 * gets -1, so the person.id != userId check in fill excludes a row only when it carries that
	 * real id.
	 */
	init {
		userId = if (AppDelegate.getInstance().user == null || AppDelegate.getInstance().user!!.person == null)
						-1L
					else if (AppDelegate.getInstance().user!!.person!!.personState !== PersonState.Exhibitor)
						AppDelegate.getInstance().userId
					else
						-1L
	}

	/**
	 * Uses the person's own id as the row id, so a null item at this position throws.
	 */
	override fun getItemId(position: Int): Long {
		val place = getItem(position) as Person?
		return place!!.id
	}

	/**
	 * Inflates a row only when there is none to reuse. A reused row must come from this adapter,
	 * because its tag is cast straight back to a Holder.
	 */
	override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
		val convertView: View
		val holder: Holder
		if (_convertView == null) {
			convertView = mInflater.inflate(R.layout.visitors_list_item, parent, false)
			holder = Holder(convertView)
			convertView.tag = holder
		} else {
			convertView = _convertView
			holder = convertView.tag as PersonsAdapter<T>.Holder
		}

		holder.fill(getItem(position)!!)
		return convertView
	}

	/**
	 * Both sides are lowercased with the default locale before a substring test. For example,
	 * "ANN" matches the title "Joanna", and empty text matches every item. A null title throws.
	 */
	override fun checkValue(text: String, value: T): Boolean {
		return value.title!!.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
	}

	inner class Holder(convertView: View) {
		val name: TextView = convertView.findViewById(R.id.visitor_name)
		val position: TextView = convertView.findViewById(R.id.position)
		val company: TextView = convertView.findViewById(R.id.visitor_company)
		val location: TextView = convertView.findViewById(R.id.location)
		val image: CacheableExternalImage = convertView.findViewById(R.id.image_view)
		val star: ImageView = convertView.findViewById(R.id.star_icon)
		val progressBar: ProgressBar = convertView.findViewById(R.id.progressBar)
		val starWrapper: View = convertView.findViewById(R.id.star_wrapper)
		val starClickListener: StarClickListener<T>

		init {
			company.visibility = View.VISIBLE
			// One listener per Holder, pointed at the current person through setItem on every
			// bind.
			starClickListener = StarClickListener(star, progressBar)
			starClickListener.setListener(listener)
			progressBar.indeterminateDrawable.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
			name.setTextColor(ColorManager.primaryTintColor)
			position.setTextColor(ColorManager.secondaryFontColor)
			company.setTextColor(ColorManager.primaryFontColor)
			location.setTextColor(ColorManager.primaryFontColor)
		}

		/**
		 * Every visibility is set on both branches because the Holder is reused across rows.
		 * Setting only one branch would leave the previous person's state showing.
		 */
		fun fill(person: T) {
			name.setHtml(person.title)

			name.visibility = if (TextUtils.isEmpty(person.title)) View.GONE else View.VISIBLE

			if (TextUtils.isEmpty(person.position)) {
				position.visibility = View.GONE
			} else {
				position.visibility = View.VISIBLE
				position.setHtml(person.position)
			}

			if (TextUtils.isEmpty(person.companyname)) {
				company.visibility = View.GONE
			} else {
				company.visibility = View.VISIBLE
				company.setHtml(person.companyname)
			}
			val loc = person.location
			if (TextUtils.isEmpty(loc)) {
				location.visibility = View.GONE
			} else {
				location.visibility = View.VISIBLE
				location.setHtml(loc)
			}
			image.setImageSource(person)
			// The star is offered only when the user is logged in, a config exists with connection
			// enabled, and the row is not the user's own entry.
			val add = AppDelegate.getInstance().isUserLoggedIn && AppDelegate.getInstance().config != null &&
					AppDelegate.getInstance().config!!.isEnableConnection && person.id != userId

			star.isSelected = person.isFavorite
			// While progressUpdate is true, the star becomes INVISIBLE and the progress bar shows
			// in its place. INVISIBLE keeps the space, so the two swap without the layout moving.
			star.visibility = if (!(add && !person.progressUpdate)) View.INVISIBLE else View.VISIBLE
			progressBar.visibility = if (person.progressUpdate) View.VISIBLE else View.INVISIBLE
			// When no star is offered, the item and click handler are cleared so a recycled row
			// cannot act on a stale person.
			starClickListener.setItem(if (!add) null else person)
			starWrapper.setOnClickListener(if (!add) null else starClickListener)
			starWrapper.visibility = if(!add) View.GONE else View.VISIBLE
		}
	}
}
