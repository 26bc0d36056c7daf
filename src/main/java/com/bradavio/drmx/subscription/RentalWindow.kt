/*
 * Tracks one content item's access record (purchase, subscription or rental) in SharedPreferences
 * under scope/contentId, and decides whether it still allows playback. Time comes from a server
 * timestamp advanced by elapsed realtime and never drops below the last saved time, so moving the
 * device clock back does not extend access. update stores server records; check throws once access
 * has lapsed; start stamps first playback on version 2 rentals. These three persist through save,
 * which throws if the commit fails. receipt and message only read the record.
 */
package com.bradavio.drmx.subscription

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

class RentalWindow(context: Context, scope: String, private val contentId: String) {
    private val storage:SharedPreferences = context.getSharedPreferences("rental-windows", Context.MODE_PRIVATE)
    private val key :String = scope + "/" + contentId
    /**
     * When nothing is stored this is an empty object, and check lets an empty record through.
     */
    private var access:JSONObject = JSONObject(storage.getString(key, "{}")!!)
    private var anchor = SystemClock.elapsedRealtime()
    /**
     * Seconds; starts at the later of the saved floor and the device clock, with anchor as the
     * matching monotonic reading.
     */
    private var serverTime = Math.max(storage.getLong(key + "/time", 0L), System.currentTimeMillis() / 1000L)
    fun update(value: JSONObject) {
        val oldRental = this.access.optJSONObject("rental")
        val newRental = value.optJSONObject("rental")
        // Keep the earlier first-playback time of the same rental order.
        if (value.optString("kind") == "rental" && oldRental != null && newRental != null && newRental.optInt("policyVersion") == 2 && oldRental.optString("orderId") == newRental.optString("orderId")) {
            // Example: stored 1000 and new 1500 on the same orderId keeps 1000, giving playUntil
            // and expiresAt 173800.
            val oldFirst = oldRental.optLong("firstPlayedAt", 0L)
            if (oldFirst > 0L) {
                val newFirst = newRental.optLong("firstPlayedAt", 0L)
                if (newFirst == 0L || oldFirst < newFirst) {
                    newRental.put("firstPlayedAt", oldFirst).put("playUntil", oldFirst + 172800L)
                    value.put("expiresAt", oldFirst + 172800L)
                }
            }
        }
        this.access = value
        // Takes the top-level serverNow, else the rental's, else 0; only a positive value
        // re-anchors the clock.
        val server = value.optLong("serverNow", (if (newRental != null) newRental.optLong("serverNow") else 0L))
        if (server > 0L) {
            this.serverTime = server;
            this.anchor = SystemClock.elapsedRealtime()
        }
        this.save()
    }

    private fun now():Long {
        // Example: serverTime 5000 with 90000 ms elapsed gives 5090, unless the saved floor is
        // higher.
        return Math.max(this.serverTime + (SystemClock.elapsedRealtime() - this.anchor) / 1000L, this.storage.getLong(key + "/time", 0L))
    }


    private fun save() {
        // Storing now() as the floor means later reads of now() never go below it.
        if (!this.storage.edit().putString(key, access.toString()).putLong(key + "/time", this.now()).commit()) throw IllegalStateException("Could not save the access deadline. Try again.")
        return
    }

    fun isRental():Boolean {
        return this.access.optString("kind") == "rental"
    }

    fun isFixedRental():Boolean {
        return this.isRental()
    }

    // Started rentals end 48 hours after first playback; unstarted ones must be started by "startBy".
    private fun deadline():Long {
        // Other kinds and older rental versions use expiresAt, which is 0 when absent.
        val rental = this.access.optJSONObject("rental")
        return if( this.isRental() && rental != null && rental.optInt("policyVersion") == 2){
            val first = rental.optLong("firstPlayedAt", 0L)
            if (first > 0L)
                first + 172800L
            else
                rental.optLong("startBy")
        }else this.access.optLong("expiresAt", 0L)
    }

    fun check() {
        if(this.access.length() == 0) return;
        val expires =   this.deadline();
        // Purchases pass while active regardless of time; any other kind also needs now() before
        // the deadline, so a 0 deadline always fails.
        if(!(this.access.optBoolean("active") && (this.access.optString("kind") == "purchase" || this.now() < expires)))
        throw IllegalStateException(if(this.isRental()) "Rental expired. Rent this movie again to watch or download it." else "Subscription expired. Renew your subscription to watch or download this movie.")
        // A passing check also raises the stored time floor.
        this.save();
    }

    fun start(): JSONObject?{
        this.check();
        if(this.isRental() && null != this.access.optJSONObject("rental") && this.access.optJSONObject("rental")?.optInt("policyVersion") == 2) {
            val rental = this.access.getJSONObject("rental");
            // Only the first start stamps the time; later starts leave the 48-hour window
            // unchanged.
            if (rental.optLong("firstPlayedAt", 0) == 0L) {
                val first = this.now()
                rental.put("firstPlayedAt", first).put("playUntil", first + 172800L)
                this.access.put("expiresAt", first + 172800L)
                this.save();
            }
            return this.receipt();
        }
        return null;
    }

    fun receipt():JSONObject? {
        if(!this.isRental()){
           return null
        }
        val rental = this.access.optJSONObject("rental")?: return null
        if(rental.optInt("policyVersion") != 2) return null
        val first = rental.optLong("firstPlayedAt")
        return if(first > 0){
            // getString throws if the rental has no orderId.
            JSONObject().put("contentId", this.contentId).put("orderId", rental.getString("orderId")).put("firstPlayedAt", first)
        }else null
    }

    fun message():String{
        val kind = this.access.optString("kind")
        // Purchases get this text without any active or deadline check.
        if("purchase" == kind){ return "Purchased. Offline licenses last 30 days and can be renewed online."}
        if(kind.isEmpty()) return ""
        val end = this.deadline();
        if(this.access.optBoolean("active") && this.now() < end){
            // Styles 2 and 3 are MEDIUM date and SHORT time; the zone name uses its daylight form
            // when the deadline falls in daylight time.
            val date = DateFormat.getDateTimeInstance(2, 3).format( Date(end * 1000L));
            val zone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime( Date( 1000L * end)),TimeZone.SHORT)
            if("subscription" == kind) return "Subscription ends $date $zone. Downloads expire at the same time."
            val rental = this.access.optJSONObject("rental")
            // An unstarted version 2 rental reports its startBy deadline.
            return if(rental != null && rental.optInt("policyVersion") == 2 && rental.optLong("firstPlayedAt", 0L) == 0L) "Start watching by $date $zone. First playback starts your 48-hour viewing window." else "Rental expires $date $zone. This deadline stays fixed."
        }

        // Reached when the record is inactive or its deadline has passed.
        return if(this.isRental()) "Rental expired. Rent this movie again to watch or download it." else "Subscription expired. Renew your subscription to watch or download this movie."
    }
}
