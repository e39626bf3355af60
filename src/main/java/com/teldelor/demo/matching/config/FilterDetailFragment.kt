package com.teldelor.demo.matching.config

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.matching.model.FilterItemInterface
import com.teldelor.demo.matching.model.MatchingFilterContent
import com.teldelor.demo.matching.model.MatchingRequestManager
import com.teldelor.demo.matching.model.StoredParameters
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError

/**
 * Shows the options of one matching filter as a check list; a tap toggles an option. Options
 * that hold options of their own (the professional information fields) show as a header over
 * theirs. The purpose, category and country filters are kept on the server: their options start
 * ticked as stored there (/bm) and each tick is sent at once. Done hands the filter, with its
 * options' new state, to the host's OnFinishFilter.
 */
class FilterDetailFragment : Fragment() {

    interface OnFinishFilter {
        fun returnResult(item: MatchingFilterContent?)
    }

    private var item: MatchingFilterContent? = null
    private var listener: OnFinishFilter? = null
    /**
     * One row for each option, in list order, with the nested options after their header.
     */
    private val rows = ArrayList<Row>()
    private var adapter: OptionsAdapter? = null

    private class Row(val option: FilterItemInterface, val isHeader: Boolean)

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? OnFinishFilter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options are changed in place, so the retained instance keeps their state over
        // rotation.
        retainInstance = true
        item = arguments?.getParcelable(ARG_ITEM)

        rows.clear()
        item?.items?.forEach { option ->
            val nested = (option as? MatchingFilterContent)?.items
            if (nested != null && nested.isNotEmpty()) {
                rows.add(Row(option, true))
                nested.forEach { rows.add(Row(it, false)) }
            } else {
                rows.add(Row(option, false))
            }
        }
        if (item?.key in arrayOf(KEY_PURPOSE, KEY_CATEGORIES, KEY_COUNTRY)) {
            MatchingRequestManager.requestStoredParams(object : MatchingRequestManager.OnResultRequestListener<StoredParameters> {
                override fun requestFinished(result: StoredParameters?, error: ApiError?) {
                    val stored = when (item?.key) {
                        KEY_PURPOSE -> result?.purpose
                        KEY_CATEGORIES -> result?.category?.map { it.toString() }
                        else -> result?.country?.map { it.toString() }
                    } ?: return
                    rows.forEach { it.option.isSelected = it.option.key in stored }
                    adapter?.notifyDataSetChanged()
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.filterTitle).run {
            text = item?.let { titleOf(it) } ?: ""
            setTextColor(ColorManager.primaryTintColor)
        }

        val list = view.findViewById<ListView>(R.id.filterItemsList)
        val adapter = OptionsAdapter()
        this.adapter = adapter
        list.adapter = adapter
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val row = rows[position]
            if (!row.isHeader) {
                row.option.isSelected = !row.option.isSelected
                adapter.notifyDataSetChanged()
                sendChange(row.option)
            }
        }

        view.findViewById<View>(R.id.filterDoneButton).setOnClickListener {
            listener?.returnResult(item)
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Stores a tick of a server-kept filter; a refused one is taken back.
     */
    private fun sendChange(option: FilterItemInterface) {
        val result = object : MatchingRequestManager.OnResultRequestListener<MatchingRequestManager.SuccessResponse> {
            override fun requestFinished(result: MatchingRequestManager.SuccessResponse?, error: ApiError?) {
                if (result?.success != true) {
                    option.isSelected = !option.isSelected
                    adapter?.notifyDataSetChanged()
                }
            }
        }
        when (item?.key) {
            KEY_PURPOSE -> MatchingRequestManager.changePurpose(option.key, option.isSelected, result)
            KEY_CATEGORIES -> option.key.toLongOrNull()?.let { MatchingRequestManager.changeCategory(it, option.isSelected, result) }
            KEY_COUNTRY -> option.key.toLongOrNull()?.let { MatchingRequestManager.changeCountry(it, option.isSelected, result) }
        }
    }

    /**
     * The text title, or the string resource when there is none.
     */
    private fun titleOf(option: FilterItemInterface): String =
            option.title ?: if (option.titleStringId != 0) getString(option.titleStringId) else ""

    private inner class OptionsAdapter : BaseAdapter() {

        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Any = rows[position].option

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 2

        override fun getItemViewType(position: Int): Int = if (rows[position].isHeader) 0 else 1

        override fun isEnabled(position: Int): Boolean = !rows[position].isHeader

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            val layout = if (row.isHeader) R.layout.filter_detail_header_item else android.R.layout.simple_list_item_multiple_choice
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)
            val text = view.findViewById<TextView>(android.R.id.text1)
            text.text = titleOf(row.option)
            if (text is CheckedTextView) {
                text.isChecked = row.option.isSelected
            }
            return view
        }
    }

    companion object {
        private const val ARG_ITEM = "com.teldelor.demo.matching.config.FilterDetailFragment.item"
        // The keys MatchingRequestManager gives the server-kept filter groups.
        private const val KEY_PURPOSE = "purpose"
        private const val KEY_CATEGORIES = "categories"
        private const val KEY_COUNTRY = "country"

        /**
         * A null item shows an empty list (the two-pane layout before a filter is picked).
         */
        fun newInstance(item: MatchingFilterContent?): FilterDetailFragment {
            val fragment = FilterDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM, item)
            fragment.arguments = args
            return fragment
        }
    }
}
