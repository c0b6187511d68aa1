package callstate

import android.telecom.InCallService

/**
 * Keeps the in-call service that telecom has bound, once it has a call.
 */
object CallServiceHolder {
    var service: InCallService? = null
        private set

    /**
     * The setter is private, so only attach sets it; nothing here resets it to null.
     */
    fun attach(service: InCallService) {
        this.service = service
    }
}
