/*
 * Shows the current user's questions in a vertical RecyclerView, whose QuestionAdapter gets the
 * user's id and title and uses this activity as its listener.
 */
package com.teldelor.demo.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.QuestionAdapter
import com.teldelor.demo.tools.AppDelegate

/**
 * Shows the question list for the current user
 */
class QuestionActivity : BaseCheckAuthActivity(), QuestionAdapter.OnQuestionAdapterListener {

    private var mRecyclerView: RecyclerView? = null
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)

        mRecyclerView = findViewById(R.id.question_list)

        mLayoutManager = LinearLayoutManager(this)
        // The layout manager must be set before the list can lay out any item rows.
        mRecyclerView!!.layoutManager = mLayoutManager

        val userId = AppDelegate.getInstance().userId
        val user = AppDelegate.getInstance().user
        // If the user, its person or the title is null, an empty title is passed to the adapter.
        val userTitle = user?.person?.title ?: ""

        // This activity is passed in as the OnQuestionAdapterListener, so the adapter's selections
        // come back to the two callbacks below.
        mAdapter = QuestionAdapter(userId, userTitle, this)
        mRecyclerView!!.adapter = mAdapter

    }

    override fun onSelectAscAsMe(text: String) {

    }

    override fun onSelectAscAnonym(text: String) {

    }


}
