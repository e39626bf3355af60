/*
 * Shows a list of document entries passed in through the fragment arguments, sorted by their sort
 * value, and opens the URL of a tapped entry in whatever app can view it. newInstance packs the
 * entries into the arguments bundle. onCreate unpacks and sorts them into the fragment's own list,
 * and onActivityCreated binds that same list to DocListAdapter. The rows and the click handler
 * both index into this list by position, so they always agree.
 */
package com.teldelor.demo.fragments.documents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.models.menu.DocumentMenuDescription
import com.teldelor.demo.tools.MimeResourcesHandler
import com.teldelor.demo.tools.extension.setHtml

class DocumentLinkFragment : ListFragment() {

    private val list = ArrayList<DocumentMenuDescription>()

    companion object {
        private const val TAG_LIST = "tag list"
        const val ARGUMENT = "argument"

        fun newInstance(list: ArrayList<DocumentMenuDescription>): DocumentLinkFragment {
            return DocumentLinkFragment().apply {
                arguments = putInfo(list)
            }
        }

        fun putInfo(list: ArrayList<DocumentMenuDescription>): Bundle {
            return Bundle().apply {
                // Stores a fresh copy of the caller's list, so later changes to that list do not
                // alter the arguments.
                putParcelableArrayList(ARGUMENT, ArrayList(list))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the instance is retained, onCreate is skipped when the activity is recreated,
        // and the sorted list is kept.
        retainInstance = true

        arguments?.let { bundle ->
            bundle.getParcelableArrayList<DocumentMenuDescription>(ARGUMENT)?.let { loadList ->
                list.clear()
                // The list is cleared first, so a repeated call never duplicates entries. Ordering
                // is numeric rather than by text: sort values 10, 2 and 1 give the order 1, 2, 10.
                list.addAll(loadList.sortedBy { it.sort.toInt() })
            }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter shares the fragment's list, so click positions and row positions refer to
        // the same sorted entries.
        listAdapter = DocListAdapter(activity!!, R.layout.document_list_item, list)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val documentItem = list[position]
        openBrowser(documentItem.docUrl)
    }

    private fun openBrowser(link: String) {
        val str = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, str).apply {
            // The viewer starts only when a context exists and some activity resolves the
            // ACTION_VIEW intent. Otherwise the tap does nothing rather than throwing
            // ActivityNotFoundException.
            context?.let { c ->
                if (resolveActivity(c.packageManager) != null)
                    c.startActivity(this)
            }
        }

    }

    inner class DocListAdapter(context: Context, @LayoutRes resource: Int, objects: ArrayList<DocumentMenuDescription>) :
        ArrayAdapter<DocumentMenuDescription>(context, resource, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.document_list_item, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            // Reads the entry from the fragment's list by position. The title is rendered as HTML,
            // and the icon is chosen from the entry's URL.
            var fileOrLink = list[position]
            holder.title.setHtml(fileOrLink.name)
            holder.icon.setImageResource(MimeResourcesHandler.mimeIconForUrl(fileOrLink.docUrl))

            return view
        }

        inner class ViewHolder(view: View) {
            var title:TextView = view.findViewById(com.facebook.R.id.title) as TextView
            var icon: ImageView = view.findViewById(R.id.icon)
        }
    }
}
