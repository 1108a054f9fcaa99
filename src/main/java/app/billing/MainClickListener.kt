/*
 * Handles taps on the main screen. Each instance carries an action number, and onClick branches on
 * it to run one step against the shared MainActivity and its companion lists. The steps cover the
 * history panel, clearing and focusing the two inputs, adding a validated word to the persisted
 * word list, confirmation dialogs, opening web pages, switching between the example options,
 * clipboard copy and paste, sharing, and puzzle generation. All state lives on the activity and in
 * MainActivity's companion fields such as wordList and historyList. The listener keeps only its
 * two constructor values, and action 0 wires the history close button to action 8.
 */
package app.billing

import android.app.Dialog
import android.content.Context
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.internal.ads.f3_2
import com.syrivex.word.search.generator.MainActivity
import com.syrivex.word.search.generator.R
import e.b_2 as AlertParams
import services.ServiceHub as AdsHelper
import views.MainViews
import app.billing.ButtonClickListener as DialogButtonListener
import app.billing.DialogClickListener as ActivityDialogListener
import app.billing.ListItemClickListener as HistoryItemClickListener

/**
 * action picks the branch in onClick; any value outside 0 through 23 falls to the default branch,
 * which generates a puzzle.
 */
class MainClickListener(val activity: MainActivity, val action: Int) : View.OnClickListener
{
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // The keyboard is dismissed for both inputs before the history panel covers the
                // screen.
                MainActivity.hideKeyboard(activity.titleInput)
                MainActivity.hideKeyboard(activity.wordInput)
                // isHistoryCreated guards the one-time inflation, so the header label and the
                // listeners are added only once; later taps make the existing view visible and
                // reload its data.
                if (activity.isHistoryCreated) {
                    activity.historyView.visibility = View.VISIBLE
                    val rawData = MainViews.historyDatabase().readAll()
                    // Each database row becomes one Array<Any>, so historyList holds one array per
                    // history entry, and the adapter is rebuilt from the whole list on every open.
                    val newWordList = rawData.map { row ->
                        row.map { it as Any }.toTypedArray()
                    }
                    MainActivity.historyList = ArrayList(newWordList)
                    MainViews.historyListView().adapter = SearchListAdapter(activity as Context, MainActivity.historyList.toTypedArray(), MainActivity.pxToDp(activity.screenWidth))
                    MainViews.historyTotalLabel().text = " " + activity.getString(R.string.total) + " " + MainActivity.historyList.size
                } else {
                    // First opening: inflate the history view and set it up
                    activity.isHistoryCreated = true
                    // The view is inflated with attachToRoot false and added to cl_All by hand
                    // further down, after its list has been filled.
                    val inflated = LayoutInflater.from(activity).inflate(R.layout.history_view, activity.cl_All, false)
                    activity.historyView = inflated
                    val lblHistory = activity.historyView.findViewById<TextView>(R.id.lblHistory)
                    val lblHistorySubtitle = activity.historyView.findViewById<TextView>(R.id.lblHistorySubtitle)
                    MainActivity.listViewHistory = activity.historyView.findViewById<ListView>(R.id.listViewHistory)
                    activity.historyCross = activity.historyView.findViewById<TextView>(R.id.lblCross)
                    val clHistory = activity.historyView.findViewById<ConstraintLayout>(R.id.clHistory)
                    val rawData = MainViews.historyDatabase().readAll()
                    val newWordList = rawData.map { row ->
                        row.map { it as Any }.toTypedArray()
                    }
                    MainActivity.historyList = ArrayList(newWordList)
                    MainViews.historyListView().adapter = SearchListAdapter(activity as Context, MainActivity.historyList.toTypedArray(), MainActivity.pxToDp(activity.screenWidth))
                    MainViews.historyListView().isSmoothScrollbarEnabled = true
                    activity.cl_All.addView(activity.historyView)
                    MainActivity.historyTotalView = TextView(activity)
                    MainViews.historyTotalLabel().text = " " + activity.getString(R.string.total) + " " + MainActivity.historyList.size
                    MainViews.historyTotalLabel().setPadding(MainActivity.pxToDp(5), 0, 0, 0)
                    MainViews.historyTotalLabel().setBackgroundColor(Color.WHITE)
                    MainViews.historyTotalLabel().setTextColor(Color.BLACK)
                    MainViews.historyTotalLabel().typeface = Typeface.DEFAULT_BOLD
                    MainViews.historyTotalLabel().gravity = Gravity.CENTER_VERTICAL
                    MainViews.historyTotalLabel().textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    // The total label is a list header, so ListView positions passed to the item
                    // listener count this header as position 0.
                    MainViews.historyListView().addHeaderView(MainViews.historyTotalLabel())
                    MainViews.historyListView().onItemClickListener = HistoryItemClickListener(activity, 0)
                    // The cross is brought to the front so it stays above the list in the same
                    // layout; action 8 only hides the panel, which is why the branch above can
                    // simply make it visible again.
                    activity.historyCross.bringToFront()
                    activity.historyCross.setOnClickListener(MainClickListener(activity, 8))
                }
                // Runs on both paths, so a reopened panel is refreshed as well as a new one.
                activity.updateThemeColors()
            }
            1 -> {
                activity.showDictionary()
            }
            2 -> {
                // Clears and focuses the title field; action 3 does the same for the word field.
                activity.titleInput.setText(MainActivity.toEditable(""))
                activity.titleInput.requestFocus()
                activity.wordInput.clearFocus()
            }
            3 -> {
                activity.wordInput.setText(MainActivity.toEditable(""))
                activity.titleInput.clearFocus()
                activity.wordInput.requestFocus()
            }
            4 -> {
                activity.showChatbot()
            }
            5 -> {
                // The interstitial request comes before validation, so it runs even when the word
                // is then rejected.
                AdsHelper.showInterstitial(activity, activity::interstitialDismissCallBack, activity::interstitialShowCallBack)
                val word = activity.wordInput.text.toString().trim()
                val editor = activity.prefs.edit()
                // The raw, untrimmed input is committed synchronously before any check, so
                // addTextSaveKey keeps the text even if it is rejected, and even after a
                // successful add clears the field.
                editor.putString(MainActivity.addTextSaveKey, activity.wordInput.text.toString())
                editor.commit()
                // The checks run in order: not empty after trimming, at most 20 characters, not
                // already present in uppercase form, and a list below 100 entries. For example, "
                // cat " trims to "cat", passes on a list of 3, and is inserted as "CAT" at index
                // 0, giving 4/100.
                if (word.trim().length > 0) {
                    if (word.trim().length <= 20) {
                        // The duplicate check compares the uppercase form, so "cat" and "CAT"
                        // count as the same word.
                        if (!MainActivity.wordList.contains(word.trim().uppercase())) {
                            if (MainActivity.wordList.size < 100) {
                                MainActivity.wordList.add(0, word.uppercase().trim())
                                activity.wordInput.setText(MainActivity.toEditable(""))
                                val listEditor = activity.prefs.edit()
                                // Words are stored joined by U+2581
                                listEditor.putString(MainActivity.listTextSaveKey, MainActivity.wordList.joinToString("\u2581"))
                                listEditor.commit()
                                // The label shows the count against the fixed cap of 100 used in
                                // the size check above.
                                MainViews.wordsTotalLabel().text = " " + activity.getString(R.string.total) + " " + MainActivity.wordList.size + "/100"
                                // A fresh adapter is built from the whole list, so the new word
                                // appears at the top.
                                activity.myAdapterList = SearchListAdapter(activity, MainActivity.wordList.toTypedArray(), MainActivity.pxToDp(activity.screenWidth))
                                MainViews.wordsListView().adapter = activity.myAdapterList
                            } else {
                                activity.showOnly50WordsAlert()
                            }
                        } else {
                            // A duplicate word gets a non-cancelable alert whose only button uses
                            // DialogButtonListener(0).
                            val builder = f3_2(activity)
                            builder.o(R.string.already_added)
                            (builder.b as AlertParams).cancelable = false
                            builder.p(R.string.ok, DialogButtonListener(0))
                            val dialog = builder.g()
                            dialog.setTitle(R.string.alert)
                            dialog.show()
                        }
                    } else {
                        activity.showOnly20WordsAlert()
                    }
                } else {
                    // Input that is empty after trimming gets the same kind of non-cancelable
                    // alert with a different message.
                    val builder = f3_2(activity)
                    builder.o(R.string.word_can)
                    (builder.b as AlertParams).cancelable = false
                    builder.p(R.string.ok, DialogButtonListener(0))
                    val dialog = builder.g()
                    dialog.setTitle(R.string.alert)
                    dialog.show()
                }
            }
            6 -> {
                activity.onSearchSubmitted()
            }
            7 -> {
                val builder = f3_2(activity)
                builder.q(R.string.alert)
                builder.o(R.string.clear)
                // The positive button runs ActivityDialogListener action 1. The negative button,
                // with action 2, is set directly on the AlertParams fields, and its text is
                // resolved through the params' own context.
                builder.p(R.string.clear_all, ActivityDialogListener(activity, 1))
                val cancelListener = ActivityDialogListener(activity, 2)
                val params = builder.b as AlertParams
                params.negativeButtonText = params.context.getText(R.string.cancel)
                params.negativeButtonListener = cancelListener
                builder.g().show()
            }
            8 -> {
                // This only hides the panel; it stays in cl_All, so action 0 can show it again
                // without inflating it.
                activity.historyView.visibility = View.GONE
            }
            9 -> {
                // Opens a web page through an ACTION_VIEW intent; action 10 does the same for a
                // second page.
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://developer.example/Privacy.html")))
            }
            10 -> {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://developer.example/Terms.html")))
            }
            11 -> {
                // Removing the view and resetting isPurchaseInflated together let the purchase
                // screen be inflated again later.
                activity.cl_All.removeView(activity.purchaseView)
                activity.isPurchaseInflated = false
            }
            12 -> {
                // Generation needs at least one item in MainActivity.wordList; actions 19 and the
                // default branch generate without this check.
                if (MainActivity.wordList.size != 0) {
                    activity.generatePuzzle()
                } else {
                    activity.showEmptyListAlert()
                }
            }
            13 -> {
                // Selects the first example option. Its button gets the highlighted background,
                // with dark or accent text depending on dark mode, and the other button is reset
                // to white text. The results area is then shown with exampleTextsEn. Action 14
                // mirrors this for the second option and exampleTextsFr.
                MainActivity.hideKeyboard(activity.pasteInput)
                activity.scrollView.visibility = View.VISIBLE
                activity.firstOptionButton.background = activity.getDrawable(R.drawable.round0orange)
                activity.secondOptionButton.background = activity.getDrawable(R.drawable.round0)
                if (activity.isDarkMode(activity)) {
                    activity.firstOptionButton.setTextColor(Color.parseColor("#000000"))
                    activity.secondOptionButton.setTextColor(Color.WHITE)
                } else {
                    activity.firstOptionButton.setTextColor(Color.parseColor("#F35F0D"))
                    activity.secondOptionButton.setTextColor(Color.WHITE)
                }
                activity.showExampleResult(activity.exampleTextsEn)
            }
            14 -> {
                MainActivity.hideKeyboard(activity.pasteInput)
                activity.scrollView.visibility = View.VISIBLE
                activity.secondOptionButton.background = activity.getDrawable(R.drawable.round0orange)
                activity.firstOptionButton.background = activity.getDrawable(R.drawable.round0)
                if (activity.isDarkMode(activity)) {
                    activity.secondOptionButton.setTextColor(Color.parseColor("#000000"))
                    activity.firstOptionButton.setTextColor(Color.WHITE)
                } else {
                    activity.secondOptionButton.setTextColor(Color.parseColor("#F35F0D"))
                    activity.firstOptionButton.setTextColor(Color.WHITE)
                }
                activity.showExampleResult(activity.exampleTextsFr)
            }
            15 -> {
                val manager = activity.getSystemService("clipboard") as ClipboardManager
                // The ?. calls yield null when there is no primary clip, and TextView.setText
                // treats null as empty text.
                activity.pasteInput.setText(manager.primaryClip?.getItemAt(0)?.text)
            }
            16 -> {
                activity.pasteInput.setText("")
            }
            17 -> {
                val intent = Intent()
                // Plain text is shared through the system chooser, with an empty chooser title.
                intent.action = "android.intent.action.SEND"
                intent.type = "text/plain"
                intent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=YOUR_APP_ID")
                activity.startActivity(Intent.createChooser(intent, ""))
            }
            18 -> {
                // The flag defaults to true when it has never been written, so the alert shows and
                // the dictionary panel stays open. Once the flag is false, the panel is hidden and
                // isDictionaryPanelShown is reset.
                if (activity.prefs.getBoolean(MainActivity.isFirstOpenKey, true)) {
                    val builder = f3_2(activity)
                    builder.q(R.string.alert)
                    builder.o(R.string.select_dict)
                    builder.p(R.string.ok, DialogButtonListener(0))
                    val dialog: Dialog = builder.g()
                    dialog.setCancelable(false)
                    dialog.show()
                } else {
                    activity.dictionaryView.visibility = View.GONE
                    activity.isDictionaryPanelShown = false
                }
            }
            19 -> {
                // Generates without the empty-list check that action 12 performs.
                activity.generatePuzzle()
            }
            20 -> {
                // Copies the example prompt with every "(", ")", "*" and "+" removed, then
                // confirms with a toast; actions 21 and 22 run the same steps.
                MainActivity.copyToClipboard(activity, activity.lblPromptExample.text.toString().replace("(", "").replace(")", "").replace("*", "").replace("+", ""))
                val string = activity.getString(R.string.prompt_copied)
                MainActivity.showToast(activity, string)
            }
            21 -> {
                MainActivity.copyToClipboard(activity, activity.lblPromptExample.text.toString().replace("(", "").replace(")", "").replace("*", "").replace("+", ""))
                val string = activity.getString(R.string.prompt_copied)
                MainActivity.showToast(activity, string)
            }
            22 -> {
                MainActivity.copyToClipboard(activity, activity.lblPromptExample.text.toString().replace("(", "").replace(")", "").replace("*", "").replace("+", ""))
                val string = activity.getString(R.string.prompt_copied)
                MainActivity.showToast(activity, string)
            }
            23 -> {
                // Copies the result text into the paste field as an Editable.
                activity.pasteInput.setText(MainActivity.toEditable(activity.lblPromptResultText.text.toString()))
            }
            else -> {
                activity.generatePuzzle()
            }
        }
    }
}
