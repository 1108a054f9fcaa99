/*
 * Handles the positive button of two confirmation dialogs, with the case chosen by kind. Kind 0
 * moves a stored step index forward through the activity's fibonacci array and schedules the next
 * date from it. Any other kind deletes one saved row from the database and from the in-memory
 * history list, then rebuilds the history list view. The meaning of first and second depends on
 * kind, and each is cast to match.
 */
package app.billing

import android.content.DialogInterface
import android.view.View
import com.syrivex.word.search.generator.MainActivity
import com.syrivex.word.search.generator.R
import kotlin.jvm.internal.Ref
import views.MainViews
import java.util.Date

class DeleteConfirmListener(val kind: Int, val first: Any, val second: Any) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                this.first as Ref.IntRef
                (second as MainActivity).let {
                    val intervals = it.fibonacci
                    val maxIndex = intervals.size - 1
                    // Below the last index the step moves forward. For example, element 2 with a
                    // five-entry array stores index 3 and a date of now plus intervals[3] days in
                    // milliseconds.
                    if (first.element < maxIndex) {
                        val editor = it.preferences.edit()
                        editor.putInt(MainActivity.reviewRequestFibonacciIndexKey, first.element + 1)
                        editor.putLong(MainActivity.reviewRequestDateKey, Date().time + intervals[first.element + 1] * 24L * 60 * 60 * 1000)
                        editor.commit()
                    } else {
                        val editor = it.preferences.edit()
                        // At the last index the stored index stays the same, and the date is
                        // pushed out again by that index's interval.
                        val newIndex = it.preferences.getInt(MainActivity.reviewRequestFibonacciIndexKey, 0)
                        editor.putLong(MainActivity.reviewRequestDateKey, Date().time + intervals[newIndex] * 24L * 60 * 60 * 1000)
                        editor.commit()
                    }
                }
            }
            else -> {
                second as SearchListAdapter
                val rowId = (MainActivity.savedValues[6] as String).toInt()
                val db = MainViews.dbHelper.writableDatabase
                db.execSQL("DELETE FROM wordsearch_list WHERE rowid = ?;", arrayOf(rowId))
                db.close()

                val db2 = MainViews.dbHelper.writableDatabase
                db2.execSQL("vacuum;")
                db2.close()

                MainActivity.historyList.removeAt((first as View).id)
                MainViews.historyTotalLabel.text = " " + second.context.getString(R.string.total) + " " + MainActivity.historyList.size
                MainViews.historyListView.adapter = SearchListAdapter(
                    second.context, MainActivity.historyList.toTypedArray(), second.columnWidth
                )
            }
        }
    }
}
