package com.example.bcall_default_dialer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bcall.bcallapp.R

/**
 * The call screen. Ringing (CALL_ACCEPTED false) it offers Accept and Decline; once answered, Hang
 * up. Its buttons send the service the same actions as the notification's buttons.
 */
open class IncomingCallActivity : Activity() {

    /** The service sends CALL_REMOVED when telecom removes the call; the screen then closes. */
    private val callRemovedReceiver = object : BroadcastReceiver() {
        // Closes on any CALL_REMOVED broadcast, without looking at the intent's extras.
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    /**
     * Open so OutgoingCallActivity can fix it to false. A missing CALL_ACCEPTED extra counts as
     * ringing.
     */
    protected open val ringing: Boolean
        get() = !intent.getBooleanExtra("CALL_ACCEPTED", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // A missing extra sets null, which leaves the view empty.
        requireViewById<TextView>(R.id.txtContactName).text = intent.getCharSequenceExtra("contactName")
        requireViewById<TextView>(R.id.txtContactNumber).text = intent.getStringExtra("contactNumber")
        // Accept and Decline show only while ringing, Hang up only after; exactly one group is
        // visible.
        bindButton(R.id.btnAccept, "ACCEPT_CALL", ringing)
        bindButton(R.id.btnDecline, "DECLINE_CALL", ringing)
        bindButton(R.id.btnHangup, "HANGUP_CALL", !ringing)
        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(callRemovedReceiver, IntentFilter("CALL_REMOVED"), RECEIVER_NOT_EXPORTED)
    }

    /** On accept the service answers and reopens this screen answered; the other actions close it. */
    private fun bindButton(id: Int, action: String, shown: Boolean) {
        val button = requireViewById<Button>(id)
        button.visibility = if (shown) View.VISIBLE else View.GONE
        button.setOnClickListener {
            startService(Intent(this, CallHandlingService::class.java).setAction(action))
            if (action != "ACCEPT_CALL") finish()
        }
    }

    override fun onDestroy() {
        unregisterReceiver(callRemovedReceiver)
        super.onDestroy()
    }
}
