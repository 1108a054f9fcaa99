package views

import android.content.Context
import android.net.ConnectivityManager
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.internal.ads.db0
import com.syrivex.word.search.generator.MainActivity

/**
 * The views and the history database that MainActivity keeps in its companion, for the listeners.
 */
object MainViews {
    @JvmStatic val totalLabel: TextView get() = MainActivity.lblTotal
    @JvmStatic val wordListView: ListView get() = MainActivity.listViewMain
    @JvmStatic val dbHelper: db0 get() = MainActivity.dbHelper
    @JvmStatic val historyTotalLabel: TextView get() = MainActivity.historyTotalView
    @JvmStatic val historyListView: ListView get() = MainActivity.listViewHistory
    fun wordsTotalLabel() = totalLabel
    fun wordsListView() = wordListView
    fun historyDatabase() = dbHelper
    fun historyTotalLabel() = historyTotalLabel
    fun historyListView() = historyListView

    @JvmStatic fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
