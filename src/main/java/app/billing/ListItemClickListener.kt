/*
 * Routes list item taps for three lists, with the case chosen by kind. Kind 0 opens a three-button
 * options dialog for a history entry. Kind 1 applies a chosen dictionary language and saves it.
 * Any other kind swaps the tapped saved word into the word input. All three read and write shared
 * static state on MainActivity and MainViews, and preferences are committed before the list views
 * are rebuilt.
 */
package app.billing

import android.app.Dialog
import android.view.View
import android.widget.AdapterView
import services.ServiceHub as AdsHelper
import com.google.android.gms.internal.ads.f3_2
import com.syrivex.word.search.generator.MainActivity
import com.syrivex.word.search.generator.R
import e.b_2 as DialogParams
import views.MainViews
import util.CollectionUtils

class ListItemClickListener (val activity: MainActivity, val kind: Int) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, l: Long) {
        when (kind) {
            0 -> {
                if (MainActivity.historyList.isNotEmpty()) {
                    // Position 0 opens no dialog. The tapped position is passed on to both action
                    // listeners.
                    if(position - 1 >= 0) {
                        activity.exportDialogOpen = true
                        val builder = f3_2(activity)
                        builder.q(R.string.alert)
                        builder.o(R.string.select_option)

                        builder.p(R.string.export_again, DialogClickListener2(position, 0, activity))

                        // The other two buttons are set directly on the builder's parameters
                        val params = builder.b as DialogParams
                        params.secondButtonText = params.context.getText(R.string.add_list)
                        params.secondButtonListener = DialogClickListener2(position, 1, activity)
                        params.thirdButtonText = params.context.getText(R.string.cancel)
                        params.thirdButtonListener = ButtonClickListener(0)

                        val popupDialog: Dialog = builder.g()
                        // The dialog cannot be cancelled, so it closes only through one of its
                        // three buttons.
                        popupDialog.setCancelable(false)
                        popupDialog.show()
                    }
                }
            }
            1 -> {
                val langRowsIter = FruitLanguages.dictionaryRows
                // Rows whose first column equals the localized recent or all label are not
                // selectable languages and are ignored.
                if ((langRowsIter[position][0] as String) != activity.getString(R.string.recent) &&
                    (langRowsIter[position][0] as String) != activity.getString(R.string.all)
                ) {
                    // Any exception in these steps stops the remaining ones without a message.
                    try {
                        AdsHelper.showInterstitial(
                            activity,
                            activity::interstitialDismissCallBack,
                            activity::interstitialShowCallBack
                        )
                        val saved = langRowsIter[position]
                        MainActivity.lblLanguage.text = saved[4] as String
                        MainActivity.imgLanguage.setImageBitmap(activity.loadAssetBitmap("Flags/${saved[3]}"))

                        val editor = activity.preferences.edit()
                        editor.putBoolean(MainActivity.isFirstOpenKey, false)

                        editor.putString(MainActivity.defaultLocaleLanguageKey, saved[0] as String)
                        editor.putString(MainActivity.flagFileNameKey, saved[3] as String)
                        editor.putString(MainActivity.languageNameKey, saved[4] as String)
                        editor.putString(MainActivity.emptyPrefKey, saved[5] as String)
                        // This is a per-language use counter stored as a float, so a stored 2.0
                        // becomes 3.0 for this language code.
                        val count = activity.preferences.getFloat("lang_" + saved[0], 0f) + 1f
                        editor.putFloat("lang_" + saved[0], count)
                        editor.commit()

                        activity.loadRecentAndAllLists()
                        activity.dictionaryView.visibility = View.GONE

                        if (!activity.isSubscribed()) activity.showChatbot()
                    } catch (e: Exception) {
                    }
                }
            }
            else -> {
                AdsHelper.showInterstitial(
                    activity,
                    activity::interstitialDismissCallBack,
                    activity::interstitialShowCallBack
                )

                // Positions map to wordList[position - 1], so position 0 and positions past the
                // end of the list do nothing beyond the interstitial.
                if (position in 1..MainActivity.wordList.size) {
                    // The current input is read before it is overwritten, so the tapped word and
                    // the typed word trade places.
                    val newWord = activity.wordInput3.text.toString().trim()
                    activity.wordInput3.text = MainActivity.toEditable(MainActivity.wordList[position-1])

                    var editor = activity.preferences.edit()
                    editor.putString(MainActivity.addTextSaveKey, activity.wordInput3.text.toString())
                    editor.commit()

                    MainActivity.wordList.removeAt(position - 1)
                    // For example, list A, B, C with input dog and position 2 gives input B and
                    // list A, C, then DOG, A, C, saved joined by the ▁ separator. An empty input,
                    // or a list still holding 100 words after the removal, drops the typed word.
                    if (newWord.isNotEmpty() && MainActivity.wordList.size < 100) {
                        MainActivity.wordList.add(0, newWord.uppercase())

                        editor = activity.preferences.edit()
                        val wordListString = CollectionUtils.join("▁", MainActivity.wordList)
                        editor.putString(MainActivity.listTextSaveKey, wordListString)
                        editor.commit()

                        MainViews.totalLabel.text = " " + activity.getString(R.string.total) + " " + MainActivity.wordList.size + "/100"
                        activity.myAdapterList = SearchListAdapter(
                            activity, MainActivity.wordList.toTypedArray(), MainActivity.pxToDp(activity.screenWidth)
                        )
                        MainViews.wordListView.adapter = activity.wordListAdapter
                    }

                    // The label and adapter are refreshed again here so the removal shows even
                    // when nothing was inserted.
                    MainViews.totalLabel.text = " " + activity.getString(R.string.total) + " " + MainActivity.wordList.size + "/100"
                    activity.myAdapterList = SearchListAdapter(
                        activity, MainActivity.wordList.toTypedArray(), MainActivity.pxToDp(activity.screenWidth)
                    )
                    MainViews.wordListView.adapter = activity.wordListAdapter
                }
            }
        }
    }
}
