/*
 * Opens the two call screens on their own with a fixed caller, and checks which buttons each form
 * shows. It also checks that every button starts CallHandlingService with its action, and that
 * CALL_REMOVED closes the screen. No service runs here; Robolectric only records the intents.
 */
package com.example.bcall_default_dialer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bcall.bcallapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreensTest {

    /**
     * A null accepted value leaves CALL_ACCEPTED out, which IncomingCallActivity reads as ringing.
     * OutgoingCallActivity ignores the extra. setup() drives the activity to resumed, so its
     * receiver is registered.
     */
    private fun <T : Activity> open(screen: Class<T>, accepted: Boolean? = null): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("contactName", "Ann")
            .putExtra("contactNumber", "5550100")
        accepted?.let { intent.putExtra("CALL_ACCEPTED", it) }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The screen's shown buttons, by their text. */
    private fun Activity.buttons() = listOf(R.id.btnAccept, R.id.btnDecline, R.id.btnHangup)
        .map { requireViewById<TextView>(it) }
        .filter { it.visibility == View.VISIBLE }
        .map { it.text.toString() }

    @Test
    fun ringingAnsweredAndOutgoingScreensShowTheCallerAndTheirButtons() {
        val ringing = open(IncomingCallActivity::class.java, accepted = false)
        assertEquals("Ann", ringing.requireViewById<TextView>(R.id.txtContactName).text.toString())
        assertEquals("5550100", ringing.requireViewById<TextView>(R.id.txtContactNumber).text.toString())
        assertEquals(listOf("Accept", "Decline"), ringing.buttons())

        // An answered incoming screen and an outgoing screen both hide Accept and Decline.
        assertEquals(listOf("Hang up"), open(IncomingCallActivity::class.java, accepted = true).buttons())
        assertEquals(listOf("Hang up"), open(OutgoingCallActivity::class.java).buttons())
    }

    @Test
    fun buttonsSendTheServiceTheirActionAndOnlyAcceptKeepsTheScreen() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Each button gets a fresh ringing screen, because Decline finishes the screen it was
        // pressed on.
        for ((button, action) in listOf(
            R.id.btnAccept to "ACCEPT_CALL",
            R.id.btnDecline to "DECLINE_CALL"
        )) {
            val screen = open(IncomingCallActivity::class.java, accepted = false)
            screen.requireViewById<View>(button).performClick()
            val started = application.nextStartedService
            assertEquals(CallHandlingService::class.java.name, started.component?.className)
            assertEquals(action, started.action)
            // Accept keeps the screen open, since the service reopens it answered; every other
            // action finishes it.
            assertEquals(action != "ACCEPT_CALL", screen.isFinishing)
        }
        val outgoing = open(OutgoingCallActivity::class.java)
        outgoing.requireViewById<View>(R.id.btnHangup).performClick()
        assertEquals("HANGUP_CALL", application.nextStartedService.action)
        assertTrue(outgoing.isFinishing)
    }

    @Test
    fun callRemovedBroadcastClosesTheScreen() {
        val screen = open(IncomingCallActivity::class.java, accepted = true)
        screen.sendBroadcast(Intent("CALL_REMOVED"))
        // The broadcast reaches the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }
}
