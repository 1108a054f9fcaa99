package app.billing

import com.syrivex.word.search.generator.MainActivity
import services.UpdateInfo
import services.UpdateManager
import java.util.Date

/**
 * Receives the answer of an update check. An available update is offered through the manager, at
 * most once per back-off period: the period follows the Fibonacci days as the review prompt does,
 * and a newer version starts the back-off again. Without a manager only the offered version is
 * recorded.
 */
class UpdateInfoListener(val activity: MainActivity, val manager: UpdateManager?) : (Any?) -> Unit {
    constructor(activity: MainActivity) : this(activity, null)

    override fun invoke(result: Any?) {
        val info = result as UpdateInfo
        if (info.updateAvailability != UpdateInfo.UPDATE_AVAILABLE) return
        val prefs = activity.sharedPref
        if (prefs.getInt(activity.updateVersionCodeKey, 0) != info.availableVersionCode) {
            prefs.edit().putInt(activity.updateVersionCodeKey, info.availableVersionCode).putInt(activity.updateFibonacciIndexKey, 0).putLong(activity.updateDateKey, 0L).commit()
        }
        if (manager == null || prefs.getLong(activity.updateDateKey, 0L) > Date().time) return
        val next = minOf(prefs.getInt(activity.updateFibonacciIndexKey, 0) + 1, activity.fibonacci.size - 1)
        prefs.edit().putInt(activity.updateFibonacciIndexKey, next).putLong(activity.updateDateKey, Date().time + activity.fibonacci[next] * 86_400_000L).commit()
        manager.startUpdateFlow(info, activity.activityLauncher)
    }
}
