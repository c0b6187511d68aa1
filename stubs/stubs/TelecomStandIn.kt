/*
 * Stand-in for Android's telecom system, which no served package plays: it binds an InCallService
 * as telecom does, hands it calls through the service's binder, and records what the service asks
 * of telecom (answerCall, rejectCall, disconnectCall) through the in-call adapter. The host's main
 * looper runs what the service's binder posts.
 */
package stubs

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy

class TelecomStandIn(service: InCallService) {
    /** What the service asked of telecom, one line a request: the method, then its arguments. */
    val requests = mutableListOf<String>()

    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    private var callCount = 0

    init {
        val adapter = Proxy.newProxyInstance(
            IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java)
        ) { _, method, args ->
            requests += (listOf(method.name) + args.orEmpty()).joinToString(" ")
            // Every adapter request is only recorded; telecom would act on it, so here the call's
            // state never changes.
            null
        }
        binder.setInCallAdapter(adapter as IInCallAdapter)
    }

    /**
     * Adds a call from or to the number (null: withheld), ringing (incoming) or connecting
     * (outgoing); gives its id.
     */
    fun addCall(number: String?, state: Int): String {
        val id = "call${++callCount}"
        binder.addCall(parcelableCall(id, number, state))
        return id
    }

    /** Telecom's end of a call: its state turns disconnected and the service is told it is removed. */
    fun removeCall(id: String, number: String) {
        binder.updateCall(parcelableCall(id, number, Call.STATE_DISCONNECTED))
    }

    private fun parcelableCall(id: String, number: String?, state: Int) =
        ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(state)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall()
}
