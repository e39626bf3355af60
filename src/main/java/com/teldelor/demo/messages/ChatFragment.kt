/*
 * Shows a chat screen with a horizontal strip of contacts and the message list for the selected
 * contact. Chats are read from the database on a background thread, and the results are posted to
 * the main looper into chatsList. updateItems then binds both lists and selects selectedPerson.
 * Sent messages get negative local ids. The server response, matched by that id in the request
 * tag, updates the stored message. Scrolling to an idle state, with a 500 ms delay, marks visible
 * incoming messages as read, and a 1 s timer refreshes the message list while the fragment is
 * resumed.
 */
package com.teldelor.demo.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.teldelor.demo.R
import com.teldelor.demo.interfaces.OnFavoriteChangeListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Message
import com.teldelor.demo.models.Person
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.toArrayList

import java.util.Timer
import java.util.TimerTask
import com.teldelor.demo.ui.extensions.requireView

/**
 * Acts as its own receiver for API responses, read-flag changes and contact selection, so all
 * callbacks reach the same chatsList and selectedPerson.
 */
class ChatFragment : Fragment(), OnFavoriteChangeListener, ApiCommunicatorReceiver, Message.OnChangeReadedFlagListener, ContactsViewAdapter.OnItemSelectListener {
    var selectedPerson: Person? = null
    /**
     * Null until the first database read finishes; updateItems and receiveResponse do nothing with
     * it until then.
     */
    var chatsList: ArrayList<Message.ContactMessages>? = null
    private var showContactsListener: ChatFragmentInteractionListener? = null
    val mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from mHandler so that clearing pending mark-read passes does not also drop timer
     * refreshes or posted database results.
     */
    private val markReadHandler: Handler = Handler(Looper.getMainLooper())

    private var scheduleUpdateTimer: Timer? = null
    /**
     * Local ids count down from -1: the first sent message gets -1, the next -2. receiveResponse
     * relies on ids below zero to recognise them.
     */
    private var lastMessageId: Long = -1
    private val mDBUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            // The messages are read again from the database, then the lists are refreshed.
            requestMessages()
        }
    }

    interface ChatFragmentInteractionListener {
        fun onChatFragmentAppeared(isAppeared: Boolean)
        fun onChatFragmentShowContactsList()
    }

    /**
     * Registration here is paired with the unregister in onDetach. If the host does not implement
     * ChatFragmentInteractionListener, the cast gives null and every listener call is skipped.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
        SynchronizationService.runSynchronizeNow(context)
        showContactsListener = context as? ChatFragmentInteractionListener
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps chatsList and selectedPerson across configuration changes, so
        // onCreate, and its database read, run once per fragment.
        retainInstance = true
        val args = arguments
        selectedPerson = args?.getParcelable(ARG_CORRESPONDENT)

        // Starts loading before the view exists; updateItems is called again from onViewCreated in
        // case the data is already there.
        requestMessages()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.messageTextEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Clearing the field after a send also passes through here with empty text, which
            // disables the send button again.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val b = requireView().findViewById<Button>(R.id.messageSendButton)
                b?.isEnabled = s.isNotEmpty()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<Button>(R.id.messageSendButton).setOnClickListener{
            sendMessage()
        }

        // Read marking is checked only when scrolling settles, not on every scroll frame.
        requireView().findViewById<RecyclerView>(R.id.messageRecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    setMessageReaded()
            }
        })

        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.messageContacts))

        // Binds the lists if chatsList was already filled, for example by a retained instance or a
        // fast database read.
        updateItems()
    }

    override fun onResume() {
        super.onResume()
        scheduleUpdateTimer = Timer()
        // The task runs on the timer's own thread, so the adapter refresh is posted to the main
        // looper. view may already be gone, hence the safe calls.
        scheduleUpdateTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mHandler.post {
                        val rv = view?.findViewById<RecyclerView>(R.id.messageRecyclerView)
                        rv?.adapter?.notifyDataSetChanged()
                    }
            }
        }, 1000, 1000)

        showContactsListener?.onChatFragmentAppeared(true)
    }

    override fun onPause() {
        // cancel stops future runs and purge drops the cancelled task; onResume creates a fresh
        // Timer each time.
        scheduleUpdateTimer?.cancel()
        scheduleUpdateTimer?.purge()
        scheduleUpdateTimer = null

        showContactsListener?.onChatFragmentAppeared(false)
        super.onPause()
    }

    override fun onDetach() {
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        super.onDetach()
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d(TAG, "onPrepareOptionsMenu")
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d(TAG, "onCreateOptionsMenu")
        inflater?.inflate(R.menu.menu_chat, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Log.d(TAG, "onOptionsItemSelected")
        when(item?.itemId) {
            R.id.menu_chat_contacts -> {
                showContactsListener?.onChatFragmentShowContactsList()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * selectedPerson is set first so that later refreshes from updateItems keep this contact
     * selected.
     */
    override fun onContactSelected(contact: Message.ContactMessages, view: View?) {
        selectedPerson = contact.contact
        scrollToContact(contact, view)
        updateMessagesAdapter(contact)
    }

    /**
     * If the person already has a chat, it is selected. Otherwise an empty chat is added, the list
     * is re-sorted by title and the new entry is selected at its sorted index.
     */
    fun addContact(persona: Person) {
        var find = false
        for (i in chatsList!!)
            if (i.contact == persona) {
                val rv = requireView().findViewById<RecyclerView>(R.id.messageContacts)
                val adapter = rv?.adapter as? ContactsViewAdapter
                adapter?.setSelectedContact(i)
                onContactSelected(i, null)
                find = true
                break
            }
        if(!find) {
            val chatsList = chatsList ?: return
            val newChats = Message.ContactMessages(persona, 0, ArrayList())
            chatsList.add(newChats)
            if(chatsList.size > 1)
                chatsList.sortBy { it.contact.title }
            val index = chatsList.indexOf(newChats)
            val rv = requireView().findViewById<RecyclerView>(R.id.messageContacts)
            val adapter = rv?.adapter as? ContactsViewAdapter
            //Change selected item
            if(adapter != null) {
                // The old selected row is reset and redrawn before the selection moves, so its
                // highlight clears.
                val temp = adapter.selectedPosition
                adapter.selectedPosition = RecyclerView.NO_POSITION
                adapter.notifyItemChanged(temp)

                adapter.items = chatsList
                adapter.selectedPosition = index
                adapter.notifyItemInserted(index)
            }
            onContactSelected(newChats, null)
        }
    }

    private fun scrollToContact(contact: Message.ContactMessages, view: View? = null) {
        val rv = requireView().findViewById<RecyclerView>(R.id.messageContacts) ?: return
        val adapter = rv.adapter as? ContactsViewAdapter ?: return
        val index = adapter.items.indexOf(contact)
        // The scroll waits for the next layout pass, so the row widths and the list width are
        // known; the listener removes itself after one pass.
        rv.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                // Center the selected contact horizontally
                val childWidth = (view ?: lm.findViewByPosition(index))?.width ?: 0
                // With a 1080 px list and a 200 px row, the offset is 540 - 100 = 440, which puts
                // the row in the middle. If no row view exists, the width is 0 and the row's left
                // edge sits at the centre.
                lm.scrollToPositionWithOffset(index, rv.width / 2 - childWidth / 2)
                rv.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        setMessageReaded()
    }

    /**
     * The first call creates the ChatAdapter; later calls swap in the contact's messages, then
     * jump to the first unread one.
     */
    private fun updateMessagesAdapter(contactInfo: Message.ContactMessages) {
        val rv = requireView().findViewById<RecyclerView>(R.id.messageRecyclerView) ?: return
        val adapter = rv.adapter as? ChatAdapter
        if(adapter == null)
            rv.adapter = ChatAdapter(contactInfo.messages)
        else
            adapter.updateAllMessages(contactInfo.messages)

        scrollToEnd()
    }

    private fun requestMessages() {
        // The database read stays off the main thread; nothing happens if AppDelegate has no
        // dbHelper.
        Thread {
            val dbHelper = AppDelegate.getInstance().dbHelper
            if(dbHelper != null) {
                val result = dbHelper.readAllChats()
                val person = selectedPerson
                if(person != null) {
                    // Entries are keyed by accountId, so the selected person appears exactly once,
                    // here with the messages read from the database (none for a new chat).
                    val chat = result.get(person.accountId)
                    result.put(person.accountId, Message.ContactMessages(person, chat?.unreaded ?: 0, chat?.messages ?: ArrayList()))
                }
                // Sorting by title gives the contacts strip the same order that addContact keeps.
                val newChats = result.toArrayList().sortedBy { it.contact.title }
                // This runs on a background thread, so state and view work are posted to the main looper.
                mHandler.post {
                    chatsList = ArrayList(newChats)
                    // With no person passed in the arguments, the first chat in title order is
                    // selected.
                    if(selectedPerson == null && chatsList!!.isNotEmpty())
                        selectedPerson = chatsList!![0].contact
                    updateItems()
                }
            }
        }.start()
    }

    /**
     * Reached from a posted runnable, which may run after the fragment was detached, so isAdded is
     * checked before requireView.
     */
    fun updateItems() {
        if(!isAdded)
            return
        val chatsList = chatsList ?: return

        var rv = requireView().findViewById<RecyclerView>(R.id.messageContacts)
        var adapter = rv?.adapter as? ContactsViewAdapter
        // A first call builds the contacts adapter; later calls hand the new list to addAll.
        if(adapter == null) {
            adapter = ContactsViewAdapter(chatsList, this)
            rv = requireView().findViewById(R.id.messageContacts)
            rv?.adapter = adapter
        } else
            adapter.addAll(chatsList)

        // Only the entry matching selectedPerson is selected, scrolled to and shown; if none
        // matches, the message list is left as it was.
        for(i in chatsList)
            if(i.contact == selectedPerson) {
                adapter.setSelectedContact(i)
                scrollToContact(i)
                updateMessagesAdapter(i)
                break
            }

        if(chatsList.isEmpty()) {
        }
    }

    private fun sendMessage() {
        // Trimming drops leading and trailing characters at or below a space, so text made only of
        // whitespace counts as empty.
        val text = requireView().findViewById<EditText>(R.id.messageTextEdit).text.toString().trim { it <= ' ' }
        if(!TextUtils.isEmpty(text)) {
            (requireView().findViewById<EditText>(R.id.messageTextEdit))?.isEnabled = false
            (requireView().findViewById<Button>(R.id.messageSendButton))?.isEnabled = false
            // The message goes to the server tagged with this fragment as receiver, and it is
            // shown at once with its local id. A missing selected person gives account id 0.
            val msg = Message(lastMessageId--, selectedPerson?.accountId ?: 0, text)
            msg.sendToServer(this)

            val rv = requireView().findViewById<RecyclerView>(R.id.messageRecyclerView)
            val adapter = rv?.adapter as? ChatAdapter
            if(adapter != null) {
                adapter.addItem(msg)
                val lm = (requireView().findViewById<RecyclerView>(R.id.messageRecyclerView))?.layoutManager as? LinearLayoutManager
                // The newly added item is the last one, so the list scrolls to show it at the top.
                lm?.scrollToPositionWithOffset(adapter.itemCount - 1, 0)
            }

            (requireView().findViewById<EditText>(R.id.messageTextEdit))?.isEnabled = true
            (requireView().findViewById<EditText>(R.id.messageTextEdit))?.setText(null as String?)
            (requireView().findViewById<EditText>(R.id.messageTextEdit))?.clearFocus()
        } else {
            if(isAdded)
                Toast.makeText(activity, getString(R.string.message_cant_be_empty), Toast.LENGTH_SHORT).show()
        }
    }

    //ApiCommunicatorReceiver
    override fun receiveResponse(response: String, tag: String) {
        Log.d(TAG, response)
        // For example, a tag ending in "-3" parses to -3 and matches the message sent with local
        // id -3. A suffix that is not a number gives 0 and the response is ignored.
        if(tag.startsWith("com.teldelor.chat.message.new")) {
            val id = try { tag.substring("com.teldelor.chat.message.new".length).toLong() } catch (e: NumberFormatException) { e.printStackTrace(); 0L }
            if(id < 0) { //Update previous message
                var msg: Message? = null
                var cntMsg: Message.ContactMessages? = null
                val chats = chatsList
                if(chats != null) {
                    for (cntMsg2 in chats) {
                        for (msg2 in cntMsg2.messages) {
                            if(msg2.id == id) {
                                msg = msg2
                                cntMsg = cntMsg2
                                break
                            }
                        }
                    }
                }
                // If no loaded message has that id, the message is built from the response
                // instead. If the response is empty, the found message is stored unchanged.
                if(msg == null)
                    msg = Message.fromJson(response)
                else if(!TextUtils.isEmpty(response)) {
                    msg.updateFromJson(response)
                    // Only the open conversation's row is redrawn; other chats show the change on
                    // their next load.
                    if(cntMsg?.contact == selectedPerson) {
                        val adapter = view?.findViewById<RecyclerView>(R.id.messageRecyclerView)?.adapter as? ChatAdapter
                        adapter?.notifyItemChanged(msg)
                    }
                }
                msg?.updateDB()
                // Other screens listening for users_data_updated are told that stored message data
                // changed.
                NotificationCenter.sendLocalNotification("users_data_updated")
            }
        }
    }

    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        Log.d(TAG, "receiveError: $errorCode, $reasonPhrase")
        when(errorCode) {
            // 401 is passed to AppDelegate as an unauthorized status; every other code only shows
            // a toast.
            401 -> {
                AppDelegate.getInstance().didReceivedUnauthorizedStatus()
            }
            else -> {
                // The isAdded check keeps the toast from using a detached fragment's activity.
                if(isAdded)
                    Toast.makeText(activity, R.string.message_hasnt_sent, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun noInternetConnection(tag: String) {
        if(isAdded)
            Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
    }

    override fun onFavoriteChange(model: FavouritableModel) { }

    /**
     * The visible range is captured now, but the adapter is looked up again when the delayed pass
     * runs.
     */
    private fun setMessageReaded() {
        val rv = requireView().findViewById<RecyclerView>(R.id.messageRecyclerView)
        val lm = rv.layoutManager as? LinearLayoutManager
        lm?.run {
            val start = findFirstVisibleItemPosition()
            val end = findLastVisibleItemPosition()
            Log.d(TAG, "setMessageReaded: $start-$end")

            // This clears earlier pending mark-read passes. As a
            // result only the last scroll within 500 ms triggers marking.
            markReadHandler.removeCallbacksAndMessages(null)
            markReadHandler.postDelayed({
                val adapter = this@ChatFragment.view?.findViewById<RecyclerView>(R.id.messageRecyclerView)?.adapter as? ChatAdapter ?: return@postDelayed
                // At least one item must be visible, inside the adapter's range. For example,
                // start=3 and end=7 with 10 items passes, and so does a single visible item
                // (start == end).
                if(start < 0 || end < start || end >= adapter.itemCount)
                    return@postDelayed
                // Only incoming unread messages are marked. This fragment is passed as the
                // read-flag listener, so each change returns through readFlagDidChanged.
                for (i in start..end) {
                    val msg = adapter.items[i] as Message
                    if(!msg.isReaded && msg.incoming) {
                        Log.d(TAG, "set readed msg: $msg")
                        msg.setReaded(this@ChatFragment)
                    }
                }
            }, 500)
        }
    }

    /**
     * Redraws the changed row and notifies other screens that the unread counts may have changed.
     */
    override fun readFlagDidChanged(message: Message) {
        val rv = view?.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val adapter = rv?.adapter as? ChatAdapter
        adapter?.notifyItemChanged(message)
        NotificationCenter.sendLocalNotification("users_data_updated")
    }

    /**
     * Scrolls to the first unread message, or to the last one if all are read. With 10 messages
     * and the first unread at position 6, the index is 6; with none unread, it is 9.
     */
    private fun scrollToEnd() {
        val rv = requireView().findViewById<RecyclerView>(R.id.messageRecyclerView)
        val adapter = rv?.adapter as? ChatAdapter ?: return
        var index = adapter.itemCount - 1
        for (i in 0 until adapter.itemCount) {
            val msg = adapter.items[i] as Message
            if(!msg.isReaded) {
                index = i
                break
            }
        }
        val lm = requireView().findViewById<RecyclerView>(R.id.messageRecyclerView)?.layoutManager as? LinearLayoutManager
        lm?.scrollToPositionWithOffset(index, 0)
        // The messages shown after the jump are then checked for read marking.
        setMessageReaded()
    }

    companion object {
        private const val TAG: String         = "ChatFragment"
        private const val ARG_CORRESPONDENT = "com.teldelor.chat.correspondent"

        @JvmStatic
        fun newInstance(contact: Person? =  null) = ChatFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_CORRESPONDENT, contact)
            }
        }
    }
}
