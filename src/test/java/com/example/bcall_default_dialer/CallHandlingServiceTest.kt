/*
 * Drives CallHandlingService under Robolectric. TelecomStandIn binds the service and hands it
 * calls, ContactsStandIn answers phone lookups, and FirebaseFirestore keeps documents in memory.
 * Each test adds a call and idles the main looper so that the posted binder work and Firestore
 * results run. It then inspects notification 1, toasts, started activities and the requests the
 * service sent back to telecom. A notification button is pressed by passing its PendingIntent's
 * saved intent straight to onStartCommand.
 */
package com.example.bcall_default_dialer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ContentValues
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import callstate.CallRegistry
import callstate.CallServiceHolder
import com.bcall.bcallapp.R
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ContactsStandIn
import stubs.TelecomStandIn

@RunWith(RobolectricTestRunner::class)
class CallHandlingServiceTest {
    private val application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
    private lateinit var contacts: ContactsStandIn
    private lateinit var service: CallHandlingService
    private lateinit var telecom: TelecomStandIn

    @Before
    fun bind() {
        // Registered under ContactsContract.AUTHORITY, so the service's PhoneLookup queries reach
        // this provider.
        contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        // Only created here; TelecomStandIn's constructor binds the service and sets its in-call
        // adapter.
        service = Robolectric.buildService(CallHandlingService::class.java).create().get()
        telecom = TelecomStandIn(service)
    }

    /**
     * Runs everything queued on the main looper, including call events the binder posted and
     * Firestore task listeners.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Defaults to a ringing, incoming call, and returns telecom's id for it, such as "call1".
     */
    private fun call(number: String?, state: Int = Call.STATE_RINGING) =
        telecom.addCall(number, state).also { idle() }

    private fun addContact(number: String, name: String) {
        contacts.insert(PhoneLookup.CONTENT_FILTER_URI, ContentValues().apply {
            put(PhoneLookup.NUMBER, number)
            put(PhoneLookup.DISPLAY_NAME, name)
        })
    }

    /**
     * The service posts its call notification under id 1; null means it has been cancelled.
     */
    private fun notification(): Notification? = notifications.getNotification(1)

    private fun callerName() = notification()!!.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.name

    /** A notification button: its intent is delivered to the service. */
    private fun press(extra: String) {
        val button = notification()!!.extras.getParcelable(extra, PendingIntent::class.java)!!
        // Flags 0 and start id 1; idling afterwards lets any work the action posted finish before
        // the asserts.
        service.onStartCommand(shadowOf(button).savedIntent, 0, 1)
        idle()
    }

    @Test
    fun incomingCallIsRegisteredToastedAndRingsWithAFullScreenCallScreen() {
        call("5550101")

        assertEquals(1, CallRegistry.calls.size)
        assertSame(service, CallServiceHolder.service)
        assertEquals("Call from: 5550101", ShadowToast.getTextOfLatestToast())
        val ringing = notification()!!
        assertEquals("Incoming call", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, ringing.extras.getInt(Notification.EXTRA_CALL_TYPE))
        assertEquals("5550101", callerName())
        val screen = shadowOf(ringing.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        assertEquals("5550101", screen.getStringExtra("contactNumber"))
        assertFalse(screen.getBooleanExtra("CALL_ACCEPTED", true))

        // A null number is a withheld caller; both the toast and the notification's person fall
        // back to "Unknown".
        call(null)
        assertEquals("Call from: Unknown", ShadowToast.getTextOfLatestToast())
        assertEquals("Unknown", callerName())
    }

    @Test
    fun callerNameComesFromContactsElseFromTheMostFrequentFirestoreName() {
        val firestore = FirebaseFirestore.getInstance().collection("contacts")
        addContact("5550102", "Ann")
        firestore.document("5550102").set(mapOf("contactNames" to listOf("Bob")))
        call("5550102")
        assertEquals("Ann", callerName())

        firestore.document("5550103").set(mapOf("contactNames" to listOf("Cy", "Dee", "Dee")))
        call("5550103")
        assertEquals("Dee", callerName())

        firestore.document("5550104").set(mapOf("contactNames" to emptyList<String>()))
        call("5550104")
        assertEquals("5550104", callerName())

        call("5550105")
        assertEquals("5550105", callerName())
    }

    @Test
    fun answerAnswersAudioOnlyAndOpensTheAnsweredCallScreen() {
        // The Firestore name arrives only after the answer, and leaves the ongoing notification.
        FirebaseFirestore.getInstance().collection("contacts").document("5550106").set(mapOf("contactNames" to listOf("Gus")))
        idle()
        val id = telecom.addCall("5550106", Call.STATE_RINGING)
        // Runs only the first queued task. The call gets delivered, but the Firestore result still
        // waits, so Answer is pressed before the name is known.
        shadowOf(Looper.getMainLooper()).runOneTask()
        press(Notification.EXTRA_ANSWER_INTENT)

        // The arguments are the call id and the video state. A video state of 0 is audio-only.
        assertEquals(listOf("answerCall $id 0"), telecom.requests)
        val ongoing = notification()!!
        assertEquals(Notification.CallStyle.CALL_TYPE_ONGOING, ongoing.extras.getInt(Notification.EXTRA_CALL_TYPE))
        assertEquals("5550106", callerName())
        // Tapping the ongoing notification opens the call screen in its answered form.
        assertTrue(shadowOf(ongoing.contentIntent).savedIntent.getBooleanExtra("CALL_ACCEPTED", false))
        val screen = shadowOf(application).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        assertEquals("5550106", screen.getCharSequenceExtra("contactName").toString())
        assertEquals("5550106", screen.getStringExtra("contactNumber"))
        assertTrue(screen.getBooleanExtra("CALL_ACCEPTED", false))
    }

    @Test
    fun declineRejectsWithoutTextAndClearsTheNotification() {
        val id = call("5550107")
        press(Notification.EXTRA_DECLINE_INTENT)

        // The arguments are the id, false for no reply message, and null for its text.
        assertEquals(listOf("rejectCall $id false null"), telecom.requests)
        assertNull(notification())
        assertEquals("Call Ended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hangUpDisconnectsClearsAndStopsTheService() {
        val id = call("5550108")
        // Answer comes first so that the notification carries a hang-up action, and answerCall is
        // logged before disconnectCall.
        press(Notification.EXTRA_ANSWER_INTENT)
        press(Notification.EXTRA_HANG_UP_INTENT)

        assertEquals("disconnectCall $id", telecom.requests.last())
        assertNull(notification())
        assertEquals("Call Ended", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun outgoingCallOpensItsScreenWithTheContactName() {
        addContact("5550109", "Eve")
        // A connecting call is outgoing. It posts no notification and opens OutgoingCallActivity,
        // whose name extra is a String.
        call("5550109", Call.STATE_CONNECTING)

        val screen = shadowOf(application).nextStartedActivity
        assertEquals(OutgoingCallActivity::class.java.name, screen.component?.className)
        assertEquals("Eve", screen.getStringExtra("contactName"))
        assertEquals("5550109", screen.getStringExtra("contactNumber"))
        assertNull(notification())
    }

    @Test
    fun removedCallClearsTheNotificationAndIsBroadcast() {
        // The call turns disconnected, which makes the service remove the call.
        telecom.removeCall(call("5550110"), "5550110")
        idle()

        assertNull(notification())
        // IncomingCallActivity listens for this broadcast and closes itself.
        assertTrue(shadowOf(application).broadcastIntents.any { it.action == "CALL_REMOVED" })
    }

    /**
     * SDK_INT is a static field, so the lowered value from the test below would leak into the next
     * test unless it is reset.
     */
    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun beforeAndroid12TheNotificationsAreTheCustomLayouts() {
        // At SDK 30, below Android 12, the notification is a custom RemoteViews layout, inflated
        // here into a throwaway FrameLayout.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        addContact("5550111", "Fay")
        call("5550111")
        val ringing = notification()!!.contentView.apply(application, FrameLayout(application))
        assertEquals("Fay", ringing.requireViewById<TextView>(R.id.txtContactName).text.toString())
        // The layout's Accept button starts CallHandlingService with ACCEPT_CALL, which
        // Robolectric records as the next started service.
        ringing.requireViewById<View>(R.id.btnAccept).performClick()
        val accept = shadowOf(application).nextStartedService
        assertEquals("ACCEPT_CALL", accept.action)

        // Feeding that intent back answers the call and replaces the notification with the ongoing
        // layout, which has Hang up.
        service.onStartCommand(accept, 0, 1)
        val ongoing = notification()!!.contentView.apply(application, FrameLayout(application))
        assertEquals("Fay", ongoing.requireViewById<TextView>(R.id.txtContactName).text.toString())
        ongoing.requireViewById<View>(R.id.btnHangup).performClick()
        assertEquals("HANGUP_CALL", shadowOf(application).nextStartedService.action)
    }
}
