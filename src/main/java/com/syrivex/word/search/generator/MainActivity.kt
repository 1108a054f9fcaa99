/*
 * Runs the main screen of a word-search generator. It takes a title and a list of words, builds a
 * letter grid through the native functions at the end of the class, and draws the grid and the
 * word list on an offscreen page the size of an A4 sheet, which is then saved as PNG or PDF.
 * Generation is gated three ways: interstitial ads tracked by actionState, a countdown and
 * free-use counter kept by the timer methods, and purchase state from Play Billing stored in
 * SharedPreferences. onCreate must run first. It resets preferences on a first launch, connects
 * billing, starts ad initialization and update checks, and binds the views. The usual path after
 * that is onSearchSubmitted or onPurchaseTimerTick, then startSearchTimer, then generatePuzzle,
 * then layoutWordGrid, with companion fields such as wordList, resultsText and savedValues shared
 * with the listener classes.
 */
package com.syrivex.word.search.generator

import adsinit.AdsFlagStore
import adsinit.AdsServiceProxy
import adsinit.AdsSettingsManager
import adsinit.InitStatusCallback
import adsinit.InitTask
import adstate.AdState
import adsutil.AdsExecutors
import adsutil.AdsLog
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.Editable
import android.text.InputType
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.d_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji2.text.q_2
import app.billing.BillingCallbacks
import app.billing.MainClickListener as ButtonClickListener
import app.billing.ButtonClickListener2
import app.billing.LoadWordsRunnable as DelayedWordAction
import app.billing.DialogClickListener as DialogActionListener
import app.billing.ButtonClickListener as DialogClickListener
import app.billing.EmptyClickListener as ExampleTextClickListener
import app.billing.FruitLanguages
import app.billing.GridDrawRunnable as GridLayoutTask
import app.billing.EmptyFocusListener as InputFocusListener
import app.billing.InputWatcher
import app.billing.MainActivityCallback as InterstitialCallbackRef
import app.billing.PeriodicTask as InterstitialTimerRunnable
import app.billing.LanguageData
import app.billing.ListItemClickListener
import app.billing.LayoutChangeListener as PeriodicTask
import app.billing.ProductAdapter
import app.billing.DeleteConfirmListener as ReviewLaterListener
import app.billing.SearchListAdapter
import app.billing.SubscriptionAdapter
import app.billing.MainActivityRunnable as TimerRunnable
import app.billing.TimerSpannableFactory
import app.billing.UpdateInfoListener
import billing.BillingResults
import billing.BillingServiceConnection
import billing.PlayBillingClient
import billing.PurchaseReceiver
import billingsetup.BillingSetupListener
import com.google.android.gms.internal.ads.db0
import com.google.android.gms.internal.ads.f3_2
import com.google.android.gms.internal.ads.gg
import com.google.android.gms.internal.ads.hh
import com.google.android.gms.internal.ads.qm
import com.google.android.gms.internal.play_billing.n_2
import e.b_2 as AlertParams
import compat.CompatActivity
import constraint.ConstraintRules
import display.DisplayCache
import display.DisplayLookup
import fontres.FontLoader
import helpers.AppHelpers
import inject.Provider
import integration.ResultCallback
import integration.UpdateContext
import listeners.ListenerAdapter
import pdf.PdfDocument
import pdf.PdfImage
import pdfio.PdfOutput
import o5.ReviewClient as ReviewService
import services.ServiceHub
import services.UpdateManager
import sorting.LanguageComparator
import support.ReceiverCompat
import tasks.SuccessCallback
import tasks.TaskExecutors
import k0.t0_2 as ChildIterator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.pow

class MainActivity : CompatActivity() {
    /**
     * Seventeen doubles where index i holds 2.0.pow(i), running from 1.0 at index 0 to 65536.0 at
     * index 16; for example, powersOfTwo[10] is 1024.0.
     */
    val powersOfTwo = Array(17) { 2.0.pow(it) }
    /**
     * Both factories take this activity. Factory 1 is always installed on purchaseTitle and
     * factory 0 on lblPurchaseTimer before their countdown text is set as SPANNABLE.
     */
    val spannableFactory1 = TimerSpannableFactory(this, 1)
    val spannableFactory0 = TimerSpannableFactory(this, 0)
    var puzzleText: String = ""
    val activityLauncher: d_2 = h.c("activity_rq#" + g.getAndIncrement(), this, androidx.fragment.app.b0_2(3), ResultCallback())
    /**
     * The first twelve Fibonacci terms, indexable 0 through 11; index 11 holds 89.
     */
    val fibonacci = arrayOf(0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89)
    /**
     * These three update-prompt keys are reset to zero by the first-launch block in onCreate.
     */
    val updateVersionCodeKey = "updateVersionCode"
    val updateDateKey = "updateDate"
    val updateFibonacciIndexKey = "updateFibonacciIndex"
    /**
     * showReviewRequest asks for a review only once the successAttempt count is strictly greater
     * than this value, so from the eleventh counted attempt onward.
     */
    val reviewThreshold = 10
    /**
     * maybeShowPurchase opens the purchase panel when attempts exceed 10 and are a multiple of
     * this value; with 6, that happens at attempts 12, 18, 24 and so on.
     */
    val purchaseEvery = 6
    /**
     * Passed to showExampleResult by position: [0] becomes the prompt text, [1] the replacement
     * note under it, and [2] the sample result text.
     */
    val exampleTextsEn = arrayOf("words with comma separated (type of fruit)* without numbering & bullets", "* replace with your search term.", "apple, banana, cherry, date, elderberry, fig, grape, honeydew, kiwi, lemon, mango, nectarine, orange, papaya, quince, raspberry, strawberry, tangerine, ugli fruit, watermelon")
    val exampleTextsFr = arrayOf("words with comma seperated (type of fruit)* in french+ without numbering & bullets", "* replace with your search term. + replace with your language", "Pomme, poire, banane, orange, fraise, Raisin, cerise, p\u00eache, abricot, melon, Ananas, mangue, kiwi, citron, figue, Framboise, myrtille, groseille, cassis, m\u00fbre, Past\u00e8que, pamplemousse, prune, kaki, litchi")
    /**
     * Maps a language code to the letters that createPuzzleW draws filler cells from. This map is
     * used only for languages that LanguageData does not mark as complex scripts. generatePuzzle
     * strips an "nn_" or "nb_" prefix from the stored code before the lookup and uppercases the
     * result; a code missing from the map fails at its !! operator.
     */
    val alphabetMap = mapOf(
        "en" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "fr" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "nl" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "es" to "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ",
        "pt" to "ABCDEFGHIJLMNOPQRSTUVXZ\u00c7",
        "it" to "ABCDEFGHLMNOPQRSTUVXZ",
        "no" to "ABCDEFGHIJKLMNOPRSTUVWY\u00c6\u00d8\u00c5",
        "sv" to "ABCDEFGHIJKLMNOPRSTUVXYZ\u00c5\u00c4\u00d6",
        "da" to "ABCDEFGHIJKLMNOPRSTUVXYZ\u00c6\u00d8\u00c5",
        "fi" to "ABCDEFGHIJKLMNOPRSTUVY\u00c4\u00d6",
        "pl" to "ABCDEFGHIJKLMNOPRSTUWYZ\u0141\u0104\u0118\u00d3\u015a\u017b\u0106\u0143\u0179",
        "de" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc",
        "af" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "so" to "BTJXKHDRSSHDHCGFQKLMNWHYAEIOU",
        "vi" to "A\u0102\u00c2BCD\u0110E\u00caGHIKLMNO\u00d4\u01a0PQRSTU\u01afVXY",
        "zu" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "ms" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "cz" to "A\u00c1BC\u010cD\u010eE\u00c9\u011aFGHCHI\u00cdJKLMN\u0147O\u00d3PQR\u0158S\u0160T\u0164U\u00da\u016eVWXY\u00ddZ\u017d",
        "hr" to "ABC\u010c\u0106DD\u017e\u0110EFGHIJKLLjMNNjOPRS\u0160TUVZ\u017d",
        "hu" to "A\u00c1BCCsDDzDzsE\u00c9FGGyHI\u00cdJKLLyMNNyO\u00d3\u00d6\u0150PQRSSzTTyU\u00da\u00dc\u0170VWXYZZs",
        "id" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "ro" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "sk" to "A\u00c1\u00c4BC\u010cD\u010eDzD\u017eE\u00c9FGHChI\u00cdJKL\u0139\u013dMN\u0147O\u00d3\u00d4PQR\u0154S\u0160T\u0164U\u00daVWXY\u00ddZ\u017d",
        "sl" to "ABC\u010cDEFGHIJKLMNOPRS\u0160TUVZ\u017d",
        "sr-latin" to "ABVGD\u0110E\u017dZIJKLLjMNNjOPRST\u0106UFHC\u010cD\u017e\u0160",
        "fa" to "\u0627\u0628\u067e\u062a\u062b\u062c\u0686\u062d\u062e\u062f\u0630\u0631\u0632\u0698\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u06a9\u06af\u0644\u0645\u0646\u0648\u0647\u06cc",
        "ur" to "\u0627\u0628\u067e\u062a\u0679\u062b\u062c\u0686\u062d\u062e\u062f\u0688\u0630\u0631\u0691\u0632\u0698\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u06a9\u06af\u0644\u0645\u0646\u06ba\u0648\u06c1\u06be\u0621\u06cc\u06d2",
        "he" to "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05da\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea\u05dd\u05df\u05e3\u05e5",
        "ar" to "\u062e\u062d\u062c\u062b\u062a\u0628\u0627\u0635\u0634\u0633\u0632\u0631\u0630\u062f\u0642\u0641\u063a\u0639\u0638\u0637\u0636\u064a\u0648\u0647\u0646\u0645\u0644\u0643",
        "el" to "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03f9\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9",
        "ru" to "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f",
        "sr" to "\u0410\u0411\u0412\u0413\u0414\u0402\u0415\u0416\u0417\u0418\u0408\u041a\u041b\u0409\u041c\u041d\u040a\u041e\u041f\u0420\u0421\u0422\u040b\u0423\u0424\u0425\u0426\u0427\u040f\u0428",
        "tr" to "ABC\u00c7DEFG\u011eHI\u0130JKLMNO\u00d6PRS\u015eTU\u00dcVYZQWX",
        "uk" to "\u0410\u0411\u0412\u0413\u0490\u0414\u0415\u0404\u0416\u0417\u0418\u0406\u0407\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042c\u042e\u042f"
    )
    /**
     * applyLoadedWordList fills this with the language that was stored before it overwrites that
     * preference with the saved puzzle's language.
     */
    var defaultLanguage: String = ""
    /**
     * applyLoadedWordList rebuilds this from savedValues[5]. Each entry is an array of two strings
     * followed by two Ints.
     */
    var wordRows: ArrayList<Any?> = ArrayList()
    var resultRows: ArrayList<Array<Any>> = ArrayList()
    /**
     * actionState takes one of these two values while an interstitial is on screen, and 10 when
     * idle. interstitialDismissCallBack reads it to decide which flow to re-enter.
     */
    val actionSearch = 1
    val actionPurchase = 2
    var gameTitleText: String = ""
    /**
     * Installed as the purchases listener when onCreate constructs billingClient.
     */
    val billingCallbacks = BillingCallbacks(this, 0)
    /**
     * Set to actionSearch or actionPurchase while an interstitial is on screen, so that
     * interstitialDismissCallBack knows which flow to resume. The value 10 means no ad step is pending.
     */
    var queued: Int = 0
    /**
     * Created in startExportTimer with TimerRunnable mode 4 and posted on searchTimerPurchase.
     */
    lateinit var searchTimerPurchaseRunnable: TimerRunnable
    @JvmField var searchTimerPurchase: Handler? = null
    @JvmField var wordsearchBitmap: Bitmap? = null
    @JvmField var wordsearchSolutionBitmap: Bitmap? = null
    @JvmField var resetPending = false
    /**
     * measureTextLines writes its result here. showExampleResult reads it straight after each
     * call, so the two calls must stay paired in order.
     */
    var lineCount: Int = 0
    /**
     * tickPurchaseCounter increments this value, and startSearchTimer and onPurchaseTimerTick
     * reset it to 0 when they cancel an earlier countdown. The label shows maxFreeSearches minus
     * this count.
     */
    @JvmField var purchaseCount: Int = 0
    /**
     * Width in pixels, filled in onCreate from the display context. It is handed to every
     * SearchListAdapter after conversion through pxToDp.
     */
    @JvmField var screenWidth: Int = 0
    var actionState: Int = 0
    var isLoaded = false
    @JvmField var restoreDefaults: Boolean = false
    /**
     * Each of these three flags marks a panel that is inflated only once. After that, the panel is
     * only made visible again; for the purchase panel, it is inflated again after
     * updatePurchaseTimer removes it and clears the flag.
     */
    var isChatbotInflated = false
    var isDictionaryInflated = false
    @JvmField var isPurchaseInflated = false
    /**
     * Height in dp of the content showExampleResult lays out. showChatbot sizes the scroll view
     * from it.
     */
    var promptHeight: Int = 0
    lateinit var reviewManager: q_2
    lateinit var sharedPref: SharedPreferences
    lateinit var searchTimer: Handler
    lateinit var exportTimer: Handler
    lateinit var interstitialTimer: Handler
    lateinit var exportTimerRunnable: TimerRunnable
    lateinit var billingClient: PlayBillingClient
    lateinit var myAdapterList: SearchListAdapter
    /**
     * Views from activity_main are bound in onCreate. The chatbot, dictionary and purchase fields
     * are bound only when their panels are first inflated, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cl_All: ConstraintLayout
    lateinit var clPurchase: ConstraintLayout
    lateinit var wsTitle: TextView
    lateinit var txt1Cross: TextView
    lateinit var txt3Cross: TextView
    lateinit var lblAdd: TextView
    lateinit var lblExample: TextView
    lateinit var lblClear: TextView
    lateinit var lblGenerate: TextView
    lateinit var lblShare: TextView
    lateinit var lblPrompt: TextView
    lateinit var lblPromptExample: TextView
    lateinit var lblPromptExampleCopy: TextView
    lateinit var lblPromptExampleReplace: TextView
    lateinit var lblPromptResult: TextView
    lateinit var lblPromptResultText: TextView
    lateinit var lblPromptResultTry: TextView
    lateinit var lblPurchaseTimer: TextView
    lateinit var lbl_word1: TextView
    lateinit var lbl_word2: TextView
    lateinit var a4GameTitle: TextView
    /**
     * a4GameTitle, a4GameWord, a4Grid and the watermarks are created in code by buildA4Layout with
     * pixel sizes in page coordinates, not taken from XML.
     */
    lateinit var a4GameWord: FrameLayout
    lateinit var a4Grid: FrameLayout
    lateinit var viewFL: FrameLayout
    lateinit var a4WaterMark1: TextView
    lateinit var a4WaterMark2: TextView
    lateinit var chatbotView: View
    lateinit var dictionaryView: View
    lateinit var historyView: View
    lateinit var dictionaryListView: ListView
    lateinit var dictionaryCross: TextView
    lateinit var purchaseView: View
    lateinit var purchaseTitle: TextView
    lateinit var purchaseCross: TextView
    lateinit var purchaseListView1: ListView
    lateinit var purchaseListView2: ListView
    lateinit var scrollLL: FrameLayout
    lateinit var scrollView: ScrollView
    lateinit var segment1: TextView
    lateinit var segment2: TextView
    lateinit var textView: EditText
    lateinit var txt1: EditText
    lateinit var txt3: EditText
    lateinit var viewA4: FrameLayout
    lateinit var lblPaste: TextView
    lateinit var lblClear1: TextView
    lateinit var lblAdd1: TextView
    lateinit var lblTextGuideline: TextView
    lateinit var lblCross: TextView
    lateinit var viewImport: ConstraintLayout
    lateinit var historyCross: TextView
    var isHistoryCreated = false
    var exportDialogOpen = false
    var isDictionaryPanelShown = false
    @JvmField var pendingProductId: String = ""
    /**
     * These read-only aliases return the same underlying views and preferences. For example,
     * titleInput and wordInput1 are both txt1, and wordInput and wordInput3 are both txt3.
     */
    val titleInput: EditText get() = txt1
    val wordInput1: EditText get() = txt1
    val wordInput: EditText get() = txt3
    val wordInput3: EditText get() = txt3
    val pasteInput: EditText get() = textView
    val inputTextView: EditText get() = textView
    val firstOptionButton: TextView get() = segment1
    val secondOptionButton: TextView get() = segment2
    val prefs: SharedPreferences get() = sharedPref
    val preferences: SharedPreferences get() = sharedPref
    val wordListAdapter: SearchListAdapter get() = myAdapterList
    val mainLayout: ConstraintLayout get() = cl_All
    val productListView: ListView get() = purchaseListView1
    val subscriptionListView: ListView get() = purchaseListView2
    /**
     * The first and third forward to other methods. Closing a rate-interaction resumes the pending
     * action like an interstitial dismissal. The ad-show callback and
     * remainingRateInteractiveCredit only hide both keyboards, and remainingInterstitialCredit
     * opens the credit dialog.
     */
    fun onRateInteractiveCallBack() = interstitialDismissCallBack()
    fun interstitialShowCallBack() = hideBothInputs()
    fun remainingRateInteractiveCredit() = interstitialShowCallBack()
    fun remainingInterstitialCredit() = showCreditDialog()

    companion object {
        const val emptyPrefKey = ""
        @JvmField var wordListText: String = ""
        // Holds the native placement string from arrResults or arrResultsI, or from savedValues[7]
        // when a saved puzzle is reloaded.
        @JvmField var resultsText: String = ""
        const val interstitialCreditCountKey = "interstitialCreditCount"
        const val lastSaveDateTimeKey = "lastSaveDateTime"
        const val featureEnabled = true
        const val successAttemptKey = "successAttempt"
        const val reviewRequestDateKey = "reviewRequestDate"
        const val reviewRequestFibonacciIndexKey = "reviewRequestFibonacciIndex"
        const val isReviewDoneKey = "isReviewDone"
        const val isFirstOpenKey = "isFirstOpen"
        const val defaultLocaleLanguageKey = "DefaultLocaleLanguage"
        const val addTextSaveKey = "addTextSave"
        const val listTextSaveKey = "listTextSave"
        const val subscriptionExpiryKey = "subscriptionExpiry"
        const val subscriptionDurationKey = "subscriptionDuration"
        const val lastArrayLastKey = "lastArrayLast"
        const val wordSearchGridLastKey = "wordSearchGridLast"
        const val flagFileNameKey = "flagFileName"
        // The stored key text is what already sits in users' preference files, so changing the
        // string would make saved language names unreadable.
        const val languageNameKey = "langauageName"
        const val gameTitleSaveKey = "gameTitleSave"
        const val versionKey = "version"
        // Both product IDs also serve as boolean preference keys that isSubscribed reads as
        // ownership flags; the subscription ID also suffixes the expiry and duration keys.
        const val proProductId = "com.syrivex.word.search.generator.pro"
        const val subsProductId = "com.syrivex.word.search.generator.subs"
        const val PRODUCT_ID = proProductId
        const val SUBSCRIPTION_ID = subsProductId

        // Runs when the companion is first initialized. A missing library only prints the stack
        // trace, so the external functions below would then throw UnsatisfiedLinkError when
        // called.
        init { try { System.loadLibrary("generator") } catch (e: UnsatisfiedLinkError) { e.printStackTrace() } }
        lateinit var instance: MainActivity
        @JvmField var savedValues: Array<Any?> = arrayOf()
        @JvmField var historyList: ArrayList<Array<Any>> = ArrayList()
        lateinit var dbHelper: db0
        // Starts true and is replaced in onCreate and onConfigurationChanged by isDarkMode.
        @JvmField var isDarkTheme = true
        lateinit var searchTimerRunnable: Runnable
        lateinit var llLangauage: LinearLayout
        fun copyToClipboard(ctx: Context, text: String) { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("label", text)) }
        lateinit var imgLanguage: ImageView
        lateinit var lblLanguage: TextView
        lateinit var historyTotalView: TextView
        lateinit var listViewHistory: ListView
        // Measures with a default non-bold Paint and returns the tight bounds as [width, height]
        // in pixels. layoutWordGrid uses it to size labels.
        fun measureTextBounds(text: String, ts: Float): Array<Int> { val p = Paint(); p.textSize = ts; val r = Rect(); p.getTextBounds(text, 0, text.length, r); return arrayOf(r.width(), r.height()) }
        lateinit var lblTotal: TextView
        lateinit var lblLifeTime: TextView
        lateinit var lblSubscription: TextView
        @JvmStatic fun hideKeyboard(et: EditText) { (et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(et.windowToken, 0) }
        lateinit var productList: ArrayList<Array<String>>
        lateinit var subscriptionList: ArrayList<Array<String>>
        // The bitmap takes its size from layoutParams, not the measured size, so the A4 view
        // yields 2480 by 3508 pixels. At four bytes per ARGB_8888 pixel, that is 34,799,360 bytes.
        // Wrap or match values are negative and would make createBitmap throw.
        @JvmStatic fun createLayoutBitmap(wrapper: FrameLayout): Bitmap { val bmp = Bitmap.createBitmap(wrapper.layoutParams.width, wrapper.layoutParams.height, Bitmap.Config.ARGB_8888); wrapper.draw(Canvas(bmp)); return bmp }
        @JvmField var wordList: MutableList<String> = ArrayList()
        lateinit var listViewMain: ListView
        // The default allows 2 free searches. maybeShowPurchase raises it to 5, and
        // startExportTimer only runs when it equals 5.
        @JvmField var maxFreeSearches: Int = 2
        @JvmStatic fun showKeyboard(et: EditText) { et.requestFocus(); (et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT); et.setSelection(et.text.length) }
        lateinit var purchaseListStatic: ListView
        // Counts the comma-separated entries that are non-blank after trimming. For example, "a,
        // ,b" counts 2, and an empty string counts 0.
        @JvmStatic fun countWords(text: String): Int { return text.split(",").map { it.trim() }.count { it != "" } }
        // Uses the system density and truncates; for example, 1080 px at density 2.75 is 392.7,
        // which becomes 392 dp.
        @JvmStatic fun pxToDp(px: Int): Int { return (px / Resources.getSystem().displayMetrics.density).toInt() }
        @JvmStatic fun countLetters(s: String): Int { return s.toCharArray().filter { it.isLetter() }.size }
        // Reads only the single digit at index 1 of a period string such as "P3D", and throws
        // NumberFormatException if that character is not a digit. Months are counted as 30 days
        // and years as 360 days. If several unit letters are present, the last matching check (D,
        // then W, then Y, then M) wins. For example, "P3D" adds 259,200,000 ms.
        @JvmStatic fun addDuration(duration: String, from: Date): Date {
            val num = duration[1].toString().toLong()
            var totalMs: Long = 0
            if (duration.contains("M")) totalMs = num * 30 * 24 * 60 * 60 * 1000
            if (duration.contains("Y")) totalMs = num * 12 * 30 * 24 * 60 * 60 * 1000
            if (duration.contains("W")) totalMs = num * 7 * 24 * 60 * 60 * 1000
            if (duration.contains("D")) totalMs = num * 24 * 60 * 60 * 1000
            return Date(from.time + totalMs)
        }
        @JvmStatic fun String.toEditable(): Editable { return Editable.Factory.getInstance().newEditable(this) }
        // A static, renamed entry point so code outside Kotlin can call the String.toEditable
        // extension.
        @JvmStatic @JvmName("toEditableStr") fun toEditable(s: String): Editable = s.toEditable()
        fun showToast(ctx: Context, msg: String) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        @JvmStatic fun dpToPx(dp: Int): Int { return (dp * Resources.getSystem().displayMetrics.density).toInt() }
    }

    /**
     * Any name containing "Solution" goes to Word_Search_Solution.png in filesDir, and every other
     * name goes to Word_Search.png. Either way, an existing file is overwritten. The quality 100
     * has no effect because PNG compression is lossless.
     */
    fun saveBitmapAsPng(bmp: Bitmap, fileName: String) {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val mid = if (fileName.contains("Solution")) "/Word_Search_Solution.png" else "/Word_Search.png"
        val file = File(filesDir.path + mid); file.createNewFile()
        val outputStream = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val bytes = outputStream.toByteArray()
        val fos = FileOutputStream(file); fos.write(bytes); fos.close()
    }

    /**
     * Rebuilds the main list adapter from the current wordList on every call, so it also refreshes
     * the list after edits. Drawables are the same in both themes; only the background and text
     * colors differ by isDarkTheme.
     */
    fun updateThemeColors() {
        myAdapterList = SearchListAdapter(this, wordList.toTypedArray(), pxToDp(screenWidth))
        listViewMain.adapter = myAdapterList
        getDrawable(R.drawable.round0); getDrawable(R.drawable.round5orange)
        lblAdd.background = getDrawable(R.drawable.round0); lblExample.background = getDrawable(R.drawable.round0)
        lblClear.background = getDrawable(R.drawable.round0); lblGenerate.background = getDrawable(R.drawable.round0)
        lblShare.background = getDrawable(R.drawable.round0); clPurchase.background = getDrawable(R.drawable.round0)
        val linearLayout: LinearLayout = findViewById(R.id.linearLayout)
        linearLayout.background = getDrawable(R.drawable.round0)
        txt1Cross.background = getDrawable(R.drawable.round5orange); txt3Cross.background = getDrawable(R.drawable.round5orange)
        getDrawable(R.drawable.round5); txt1.background = getDrawable(R.drawable.round5); txt3.background = getDrawable(R.drawable.round5)
        if (isDarkTheme) { cl_All.setBackgroundColor(Color.BLACK); lblPurchaseTimer.setBackgroundColor(Color.BLACK); txt1.setTextColor(Color.WHITE); txt1.setHintTextColor(Color.LTGRAY); txt3.setTextColor(Color.WHITE); txt3.setHintTextColor(Color.LTGRAY); lblTotal.setTextColor(Color.WHITE); lblTotal.setBackgroundColor(Color.BLACK); listViewMain.setBackgroundColor(Color.DKGRAY) }
        else { cl_All.setBackgroundColor(Color.parseColor("#00bfff")); lblPurchaseTimer.setBackgroundColor(Color.WHITE); txt1.setTextColor(Color.BLACK); txt1.setHintTextColor(Color.GRAY); txt3.setTextColor(Color.BLACK); txt3.setHintTextColor(Color.GRAY); lblTotal.setTextColor(Color.BLACK); lblTotal.setBackgroundColor(Color.WHITE); listViewMain.setBackgroundColor(Color.parseColor("#00bfff")) }
    }

    /**
     * Checks connectionState first: 1 means already connecting and 3 means closed. Each of these
     * answers the listener at once with a failure result, and a ready client answers with an ok
     * result. Otherwise, it registers the purchase receiver and binds to the Play Store billing
     * service. A successful bind returns without calling the listener here. Each failure sets
     * state back to 0 and reports serviceUnavailable with code 39 (bind refused), 40 (service not
     * from the Play Store package), 41 (nothing resolved) or 1 (resolved entry without
     * serviceInfo).
     */
    fun startBillingConnection() {
        val client = billingClient
        val listener = BillingSetupListener(this)
        if (client.isReady()) {
            n_2.d("BillingClient", "Service connection is valid. No need to re-initialize.")
            client.logger.S(AppHelpers.successEvent(6))
            listener.onSetupFinished(BillingResults.ok)
        } else {
            var errorCode = 1
            if (client.connectionState == 1) {
                n_2.e("BillingClient", "Client is already in the process of connecting to billing service.")
                val logger = client.logger
                val result = BillingResults.connecting
                logger.R(AppHelpers.failureEvent(37, 6, result))
                listener.onSetupFinished(result)
            } else if (client.connectionState == 3) {
                n_2.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.")
                val logger = client.logger
                val result = BillingResults.clientClosed
                logger.R(AppHelpers.failureEvent(38, 6, result))
                listener.onSetupFinished(result)
            } else {
                // State is set to connecting before any work, so a second call during setup takes
                // the "already connecting" branch instead of binding twice.
                client.connectionState = 1
                val manager = client.broadcastManager
                val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING")
                val receiver = manager.c_2 as PurchaseReceiver
                // The registered flag keeps the receiver from being registered again on a retry
                // after a failed bind.
                if (!receiver.registered) {
                    val sdk = Build.VERSION.SDK_INT
                    val context = manager.b as Context
                    val owner = receiver.manager
                    // API 33 added export flags for receivers registered at runtime, so that level
                    // goes through ReceiverCompat.register while older levels use the plain
                    // registerReceiver overload.
                    if (sdk >= 33) {
                        ReceiverCompat.register(context, owner.c_2 as PurchaseReceiver, filter)
                    } else {
                        context.registerReceiver(owner.c_2 as PurchaseReceiver, filter)
                    }
                    receiver.registered = true
                }
                n_2.d("BillingClient", "Starting in-app billing setup.")
                client.serviceConnection = BillingServiceConnection(client, listener)
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                // Limiting the intent to the Play Store package means queryIntentServices can only
                // return that package's billing service.
                intent.setPackage("com.android.vending")
                val services = client.context.packageManager.queryIntentServices(intent, 0)
                if (services != null && !services.isEmpty()) {
                    val serviceInfo = services[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val name = serviceInfo.name
                        if ("com.android.vending" == packageName && name != null) {
                            val component = ComponentName(packageName, name)
                            val bindIntent = Intent(intent)
                            bindIntent.component = component
                            bindIntent.putExtra("playBillingLibraryVersion", client.libraryVersion)
                            // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it
                            // is not already running. A false return means the system refused the
                            // bind.
                            if (client.context.bindService(bindIntent, client.serviceConnection, 1)) {
                                n_2.d("BillingClient", "Service was bonded successfully.")
                                return
                            }
                            n_2.e("BillingClient", "Connection to Billing service is blocked.")
                            errorCode = 39
                        } else {
                            n_2.e("BillingClient", "The device doesn't have valid Play Store.")
                            errorCode = 40
                        }
                    }
                } else {
                    errorCode = 41
                }
                // Going back to state 0 leaves the client reusable, so a later
                // startBillingConnection call can try the bind again.
                client.connectionState = 0
                n_2.d("BillingClient", "Billing service unavailable on device.")
                val logger = client.logger
                val result = BillingResults.serviceUnavailable
                logger.R(AppHelpers.failureEvent(errorCode, 6, result))
                listener.onSetupFinished(result)
            }
        }
    }

    /**
     * Embeds the bitmap as a PNG image (the quality 80 is ignored for PNG) and scales it to the
     * page width minus the left margin. For instance, with a 595-wide page, a 36 margin and a
     * 2480-pixel image, the scale is 559 / 2480 × 100, about 22.5 percent. An IOException is
     * swallowed, and the file already created stays on disk.
     */
    fun saveBitmapAsPdf(bmp: Bitmap, fileName: String) {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val mid = if (fileName.contains("Solution")) "/Word_Search_Solution.pdf" else "/Word_Search.pdf"
        val file = File(filesDir.path + mid); file.createNewFile()
        try {
            val document = PdfDocument()
            PdfOutput.attach(document, FileOutputStream(file.toString()))
            document.open()
            val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 80, out)
            val img = PdfImage.fromBytes(out.toByteArray())
            val scaler = (document.pageSize.width() - document.leftMargin - 0) / img.width() * 100
            img.scalePercent(scaler); Log.d("", "scaler=$scaler")
            img.alignment = 5; document.add(img); document.close()
        } catch (e: IOException) {}
    }

    /**
     * The first branch runs only when AdState.interstitialStatus is 2 and no ad step is pending
     * (actionState 10). It shows the ad and records actionSearch, and dismissal calls this method
     * again. Because actionState then differs from 10, the second pass runs the search.
     * actionState starts at 0, so the first call after launch never shows an ad.
     */
    fun onSearchSubmitted() {
        if (AdState.interstitialStatus == 2 && actionState == 10) {
            ServiceHub.showInterstitial(this, InterstitialCallbackRef(this, "interstitialDismissCallBack", "interstitialDismissCallBack()V", 4),
                InterstitialCallbackRef(this, "interstitialShowCallBack", "interstitialShowCallBack()V", 5))
            actionState = actionSearch
        } else {
            actionState = 10
            // showChatbot runs first because it inflates the panel that binds textView and
            // lblTextGuideline, which are used a few lines below.
            showChatbot()
            val sourceText = sharedPref.getString(emptyPrefKey, "")
            val words = sourceText?.replace(",", " ")?.split(" ")
            // Commas become spaces, the text is split on single spaces, and each token is
            // uppercased with Locale.ROOT so the result does not depend on the device locale.
            val items = words!!.map { it.uppercase(Locale.ROOT) }
            val filtered = Ref.ObjectRef<Any?>()
            val filteredWords = ArrayList<String>()
            filtered.element = filteredWords
            resetPending = true
            if (!items.contains("")) {
                for (i in items.indices) {
                    // Tokens longer than 20 characters are dropped.
                    if (items[i] != "" && items[i].length <= 20) {
                        filteredWords.add(items[i])
                    }
                }
            }
            // Shows the stored source text in the input, with each space turned into ", " to match
            // the comma-separated format countWords expects.
            textView.text = sharedPref.getString(emptyPrefKey, "")!!.replace(" ", ", ").toEditable()
            lblTextGuideline.text = getString(R.string.write_paste) + " (" + countWords(textView.text.toString()) + "/30)"
            // After 2 seconds, DelayedWordAction mode 0 receives the filtered list through the
            // ObjectRef holder.
            Handler(Looper.getMainLooper()).postDelayed(DelayedWordAction(this, filtered, 0), 2000L)
            // Subscribers skip startSearchTimer entirely, so for them this method neither counts
            // an attempt nor starts a countdown.
            if (!isSubscribed()) startSearchTimer()
        }
    }

    /**
     * Re-enters whichever flow was waiting on the ad. The re-entered method sees an actionState
     * other than 10, so it takes its non-ad branch and sets actionState back to 10. A new handler
     * then posts InterstitialTimerRunnable mode 1 after 60 seconds.
     */
    fun interstitialDismissCallBack() {
        val pendingAction = actionState
        if (actionSearch == pendingAction) onSearchSubmitted()
        else if (actionPurchase == pendingAction) onPurchaseTimerTick()
        interstitialTimer = Handler(Looper.getMainLooper())
        interstitialTimer.postDelayed(InterstitialTimerRunnable(this, 1), 60000L)
    }

    fun applyLoadedWordList() {
        restoreDefaults = true
        // The current words and title are handed to FruitLanguages before the saved title and list
        // replace them.
        FruitLanguages.pendingLanguages = wordList
        FruitLanguages.selectedLanguage = txt1.text.toString()
        // From here on, the saved puzzle's title, language, word list, word rows and results
        // replace the current ones.
        txt1.text = (savedValues[1] as String).toEditable()
        val labelList = (savedValues[3] as String).split("\u2581")
        defaultLanguage = sharedPref.getString(defaultLocaleLanguageKey, "")!!
        val editor = sharedPref.edit()
        editor.putString(defaultLocaleLanguageKey, savedValues[0] as String)
        // commit writes synchronously, so layoutWordGrid at the end already reads the saved
        // language when choosing the letter size for complex scripts.
        editor.commit()
        wordList = ArrayList()
        for (i in labelList.indices) wordList.add(labelList[i])
        val gridRows = (savedValues[4] as String).split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray() }
        val resultParts = (savedValues[5] as String).split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray() }
        wordRows = ArrayList()
        // Rows with fewer than two fields, such as the empty one a trailing separator produces,
        // are skipped. The third and fourth fields are parsed as Int.
        for (row in resultParts) if (row.size > 1) wordRows.add(arrayOf(row[0], row[1], row[2].toInt(), row[3].toInt()))
        resultsText = savedValues[7] as String
        resultRows = resultsText.split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray<Any>() }
        // The saved grid is drawn as is, with no native call, so the restored puzzle matches the
        // one that was saved.
        layoutWordGrid(gridRows)
    }

    fun hideBothInputs() {
        hideKeyboard(txt1)
        hideKeyboard(txt3)
    }

    /**
     * Validates in this order: a title of at most 50 characters, a non-empty title, then a
     * non-empty word list, each failure showing its own alert. The grid side is the larger of
     * floor(sqrt(2 × total letters)) and the longest word. For example, APPLE, KIWI and FIG total
     * 12 letters; sqrt(24) gives 4, the longest word is 5, so the grid is 5 by 5. If the activity
     * is finishing, it only schedules TimerRunnable mode 1 once, after 100 ms.
     */
    fun generatePuzzle() {
        if (!isFinishing) {
            // Cancels any pending export countdown before a new grid replaces the page content.
            if (::exportTimer.isInitialized) exportTimer.removeCallbacksAndMessages(null)
            // The offscreen page is made visible so it can be drawn into a bitmap later.
            viewA4.visibility = View.VISIBLE
            if (txt1.text.length <= 50) {
                if (txt1.text.length != 0) {
                    if (wordList.size > 0) {
                        val words = wordList
                        val lengths = ArrayList<Int>()
                        var totalLength = 0
                        for (i in words.indices) {
                            totalLength += words[i].length
                            lengths.add(words[i].length)
                        }
                        val maxLength = lengths.max()
                        val gridSize = arrayOf(Math.sqrt((totalLength * 2).toDouble()).toInt(), maxLength).max()
                        val languageCode = sharedPref.getString(defaultLocaleLanguageKey, "")
                        var complexScript: Boolean? = null
                        if (languageCode != null) {
                            complexScript = LanguageData.isComplexScript(languageCode)
                        }
                        // Complex scripts pass the words as letter clusters and take fillers from
                        // real words, instead of sending plain words plus an alphabet string.
                        if (complexScript!!) {
                            // Each word is split into letters together with their following combining marks
                            val letterWords = ArrayList<String>()
                            for (word in wordList) {
                                val lastLetter = countLetters(word) - 1
                                var joined: String
                                if (lastLetter >= 0) {
                                    joined = ""
                                    for (letterIndex in 0..lastLetter) {
                                        val chars = word.toCharArray()
                                        var cluster = "'"
                                        var seen = -1
                                        for (charIndex in chars.indices) {
                                            if (Character.isLetter(chars[charIndex])) {
                                                seen++
                                                if (letterIndex == seen) {
                                                    cluster = "" + chars[charIndex]
                                                    var next = charIndex + 1
                                                    while (next < chars.size && !Character.isLetter(chars[next])) {
                                                        cluster += chars[next]
                                                        next++
                                                    }
                                                    break
                                                }
                                            }
                                        }
                                        joined = joined + cluster + '\u2581'
                                    }
                                } else {
                                    joined = ""
                                }
                                if (joined.length > 0) {
                                    // Removes the separator appended after the last cluster.
                                    joined = joined.dropLast(1)
                                }
                                letterWords.add(joined)
                            }
                            val displayWords = letterWords.toTypedArray()
                            // Uses the stored language's word list from LanguageData. A language
                            // with no entry fails at the !! operator.
                            val sourceWords = LanguageData.words[sharedPref.getString(defaultLocaleLanguageKey, "")!!]!!
                            // Splits on commas, equals signs, hyphens and spaces, trims each
                            // piece, and removes duplicates through a set, so common words are not
                            // favored.
                            val fillerWords = sourceWords.replace(",", " ").replace("=", " ").replace("-", " ").split(" ").map { it.trim() }.toSet().toMutableList()
                            val wordRange = 0..(fillerWords.size - 1)
                            // Random letter clusters taken from the language's own words fill the empty cells
                            val fillers = ArrayList<String>()
                            // Makes 1600 draws. Empty words are skipped, so fewer than 1600
                            // clusters can result. Each drawn word gives one cluster, started at a
                            // randomly chosen letter and built like the clusters above.
                            for (attempt in 0..1599) {
                                val filler = fillerWords[wordRange.random()]
                                if (filler.length > 0) {
                                    val letters = ArrayList<Char>()
                                    for (c in filler.toCharArray()) {
                                        if (Character.isLetter(c)) letters.add(c)
                                    }
                                    val letterIndex = (0..(letters.size - 1)).random()
                                    val chars = filler.toCharArray()
                                    var cluster = "'"
                                    var seen = -1
                                    for (charIndex in chars.indices) {
                                        if (Character.isLetter(chars[charIndex]) && letterIndex == ++seen) {
                                            cluster = "" + chars[charIndex]
                                            var next = charIndex + 1
                                            while (next < chars.size && !Character.isLetter(chars[next])) {
                                                cluster += chars[next]
                                                next++
                                            }
                                            break
                                        }
                                    }
                                    fillers.add(cluster)
                                }
                            }
                            puzzleText = createPuzzleWI(gridSize, gridSize, displayWords, fillers.toTypedArray())
                            // The placement results are read right after the puzzle call and split
                            // with the same two separators as the grid.
                            resultsText = arrResultsI()
                            resultRows = resultsText.split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray<Any>() }
                            Log.d("", "arrResultsArray==")
                            for (row in resultRows) {
                                if (row.size > 1 && row[1] == "/") {
                                    Log.d("arrResultsArray==", (row[0] as String) + " " + (row[1] as String) + " column=" + row[2] + " row=" + row[3])
                                }
                            }
                        } else {
                            // Removing the prefix turns, for example, "nb_" followed by "no" into
                            // the key "no" for alphabetMap.
                            val alphabetKey = sharedPref.getString(defaultLocaleLanguageKey, "")!!.replace("nn_", "").replace("nb_", "")
                            val letters = alphabetMap[alphabetKey]!!.uppercase(Locale.ROOT)
                            // The plain branch passes the whole words together with the uppercased
                            // alphabet.
                            puzzleText = createPuzzleW(gridSize, gridSize, letters, wordList.toTypedArray())
                            resultsText = arrResults()
                            resultRows = resultsText.split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray<Any>() }
                            Log.d("", "arrResultsArray==")
                            for (row in resultRows) {
                                if (row.size > 1 && row[1] == "/") {
                                    Log.d("arrResultsArray==", (row[0] as String) + " " + (row[1] as String) + " column=" + row[2] + " row=" + row[3])
                                }
                            }
                        }
                        val grid = Ref.ObjectRef<Any?>()
                        val gridRows = puzzleText.split("\u2582").mapTo(ArrayList()) { it.split("\u2581").toTypedArray() }
                        grid.element = gridRows
                        if (!isFinishing) layoutWordGrid(gridRows)
                        else Handler(Looper.getMainLooper()).postDelayed(DelayedWordAction(this, grid, 1), 500L)
                    } else {
                        val builder = f3_2(this)
                        builder.o(R.string.enter_word)
                        (builder.b as AlertParams).cancelable = false
                        builder.p(R.string.ok, DialogActionListener(this, 3))
                        val dialog = builder.g()
                        dialog.setTitle(R.string.alert)
                        dialog.show()
                    }
                } else {
                    val builder = f3_2(this)
                    builder.o(R.string.title_can)
                    (builder.b as AlertParams).cancelable = false
                    builder.p(R.string.ok, DialogActionListener(this, 4))
                    val dialog = builder.g()
                    dialog.setTitle(R.string.alert)
                    dialog.show()
                }
            } else {
                showTitleTooLongAlert()
            }
        } else if (!::exportTimer.isInitialized) {
            exportTimer = Handler(Looper.getMainLooper()); exportTimerRunnable = TimerRunnable(this, 1)
            exportTimer.postDelayed(exportTimerRunnable, 100L)
        }
    }

    /**
     * The parameter is ignored; the result comes from this activity's own configuration, where a
     * night-mode bit of UI_MODE_NIGHT_YES means dark.
     */
    fun isDarkMode(activity: Activity): Boolean { return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES }

    /**
     * Follows the same interstitial gate as onSearchSubmitted, but records actionPurchase so that
     * interstitialDismissCallBack comes back here.
     */
    fun onPurchaseTimerTick() {
        if (AdState.interstitialStatus == 2 && actionState == 10) {
            ServiceHub.showInterstitial(this, InterstitialCallbackRef(this, "interstitialDismissCallBack", "interstitialDismissCallBack()V", 6),
                InterstitialCallbackRef(this, "interstitialShowCallBack", "interstitialShowCallBack()V", 7))
            actionState = actionPurchase
        } else {
            actionState = 10
            // Same steps as startSearchTimer, except that the countdown runnable is TimerRunnable
            // mode 0 instead of mode 2.
            val attempts = sharedPref.getInt(successAttemptKey, 0)
            val editor = sharedPref.edit()
            editor.putInt(successAttemptKey, attempts + 1)
            editor.commit()
            // A non-zero interstitial credit count, or an active subscription, sends the user
            // straight to generatePuzzle; only users with no credit and no subscription get the
            // countdown.
            if (sharedPref.getInt(interstitialCreditCountKey, 0) == 0) {
                if (!isSubscribed()) {
                    maybeShowPurchase()
                    if (::searchTimer.isInitialized) { searchTimer.removeCallbacksAndMessages(null); purchaseCount = 0 }
                    searchTimerRunnable = TimerRunnable(this, 0)
                    startExportTimer()
                    searchTimer = Handler(Looper.getMainLooper()); searchTimer.postDelayed(searchTimerRunnable, 1000L)
                    lblPurchaseTimer.visibility = View.VISIBLE; lblPurchaseTimer.setSpannableFactory(spannableFactory0)
                    val remaining = maxFreeSearches
                    lblPurchaseTimer.width
                    lblPurchaseTimer.height
                    lblPurchaseTimer.setText(buildTimerText(remaining), TextView.BufferType.SPANNABLE)
                } else {
                    if (::exportTimer.isInitialized) exportTimer.removeCallbacksAndMessages(null)
                    generatePuzzle()
                }
            } else {
                if (::exportTimer.isInitialized) exportTimer.removeCallbacksAndMessages(null)
                generatePuzzle()
            }
        }
    }

    /**
     * Same non-cancelable "enter word" alert that generatePuzzle shows inline when the list is
     * empty, with DialogActionListener mode 3.
     */
    fun showEmptyListAlert() {
        val builder = f3_2(this)
        builder.o(R.string.enter_word)
        (builder.b as AlertParams).cancelable = false
        builder.p(R.string.ok, DialogActionListener(this, 3))
        val dialog = builder.g()
        dialog.setTitle(R.string.alert)
        dialog.show()
    }

    fun showOnly50WordsAlert() {
        val builder = f3_2(this)
        builder.o(R.string.only_50_word)
        (builder.b as AlertParams).cancelable = false
        builder.p(R.string.ok, DialogClickListener(0))
        val dialog = builder.g()
        dialog.setTitle(R.string.alert)
        dialog.show()
    }

    /**
     * The attempt counter is raised before any check, so maybeShowPurchase sees the new count. For
     * example, a stored 11 becomes 12, and since 12 is over 10 and divisible by 6, the purchase
     * panel opens.
     */
    fun startSearchTimer() {
        val attempts = sharedPref.getInt(successAttemptKey, 0)
        val editor = sharedPref.edit()
        editor.putInt(successAttemptKey, attempts + 1)
        editor.commit()
        if (sharedPref.getInt(interstitialCreditCountKey, 0) == 0) {
            if (!isSubscribed()) {
                maybeShowPurchase()
                // Cancelling the earlier countdown and zeroing purchaseCount makes the label start
                // again from the full maxFreeSearches.
                if (::searchTimer.isInitialized) { searchTimer.removeCallbacksAndMessages(null); purchaseCount = 0 }
                searchTimerRunnable = TimerRunnable(this, 2)
                startExportTimer()
                // The first countdown tick runs 1 second later, on a new main-thread handler.
                searchTimer = Handler(Looper.getMainLooper()); searchTimer.postDelayed(searchTimerRunnable, 1000L)
                lblPurchaseTimer.visibility = View.VISIBLE; lblPurchaseTimer.setSpannableFactory(spannableFactory0)
                val remaining = maxFreeSearches
                lblPurchaseTimer.width
                lblPurchaseTimer.height
                lblPurchaseTimer.setText(buildTimerText(remaining), TextView.BufferType.SPANNABLE)
            } else {
                if (::exportTimer.isInitialized) exportTimer.removeCallbacksAndMessages(null)
                generatePuzzle()
            }
        } else {
            if (::exportTimer.isInitialized) exportTimer.removeCallbacksAndMessages(null)
            generatePuzzle()
        }
    }

    /**
     * Builds the prefix symbol, the count, " q " and the trimmed purchase string; i = 3 puts " 3 q
     * " between the prefix and that string.
     */
    fun buildTimerText(i: Int): String { val purchase = getString(R.string.purchase); return "\u23f3 " + i + " q " + purchase.trim() }

    /**
     * The message adds the stored interstitial credit count to the remaining_credit text. The only
     * button is set as the negative one, with OK text and DialogClickListener mode 0.
     */
    fun showCreditDialog() {
        val builder = f3_2(this)
        val title = getString(R.string.alert)
        val params = builder.b as AlertParams
        params.title = title
        params.message = getString(R.string.remaining_credit) + sharedPref.getInt(interstitialCreditCountKey, 0)
        val okText = getString(R.string.ok)
        val okListener = DialogClickListener(0)
        params.negativeText = okText
        params.negativeListener = okListener
        builder.g().show()
    }

    /**
     * Asks only when all of these hold: more than reviewThreshold counted attempts, no earlier
     * review, AppHelpers.canAskForReview allows it, and the stored request date is already in the
     * past. The current Fibonacci index goes to the "not now" listener in an IntRef.
     */
    fun showReviewRequest() {
        if (sharedPref.getInt(successAttemptKey, 0) > reviewThreshold && !sharedPref.getBoolean(isReviewDoneKey, false) && AppHelpers.canAskForReview(this)) {
            val fibonacciIndex = Ref.IntRef()
            fibonacciIndex.element = sharedPref.getInt(reviewRequestFibonacciIndexKey, 0)
            if (sharedPref.getLong(reviewRequestDateKey, 0L) < Date().time) {
                val builder = f3_2(this)
                val title = getString(R.string.alert)
                val params = builder.b as AlertParams
                params.title = title
                params.message = getString(R.string.review_this_app) + "\n" + getString(R.string.write_a_review)
                val yesText = getString(R.string.yes)
                val yesListener = DialogActionListener(this, 8)
                params.positiveText = yesText
                params.positiveListener = yesListener
                val notNowText = getString(R.string.not_now)
                val notNowListener = ReviewLaterListener(0, fibonacciIndex, this)
                params.negativeText = notNowText
                params.negativeListener = notNowListener
                builder.g().show()
            }
        }
    }

    /**
     * Rebuilds the prompt panel from scratch, placing each TextView by absolute dp margins inside
     * scrollLL. Heights come from measureTextLines: lines × 15 sp × 1.2, converted to dp. At
     * density 3, for instance, one line is 54 px, so three lines are 162 px, or 54 dp.
     */
    fun showExampleResult(arrExample: Array<String>) {
        scrollLL.removeAllViews()
        val dm = DisplayMetrics(); windowManager.defaultDisplay.getMetrics(dm)
        val screenW = dm.widthPixels
        lblPrompt = TextView(this)
        lblPrompt.text = getString(R.string.prompt); lblPrompt.setTypeface(null, Typeface.BOLD); lblPrompt.setTextSize(1, 25f)
        lblPrompt.layoutParams = FrameLayout.LayoutParams(screenW - dpToPx(40), dpToPx(30)).also { it.leftMargin = dpToPx(10); it.topMargin = 0 }
        lblPrompt.setOnClickListener(ButtonClickListener(this, 20))
        lblPrompt.setTextColor(Color.WHITE)
        lblPromptExample = TextView(this); lblPromptExample.setTypeface(null, Typeface.BOLD); lblPromptExample.setTextSize(1, 15f)
        measureTextLines(arrExample[0], dm.density * 15f, screenW - dpToPx(60) - dpToPx(40))
        val lineHeight = pxToDp((dm.density * 15f * 1.2 * lineCount).toInt())
        lblPromptExample.layoutParams = FrameLayout.LayoutParams(screenW - dpToPx(60) - dpToPx(40), dpToPx(lineHeight)).also { it.leftMargin = dpToPx(10); it.topMargin = dpToPx(30) }
        lblPromptExample.text = arrExample[0]
        lblPromptExample.setOnClickListener(ButtonClickListener(this, 21))
        lblPromptExample.maxLines = 5
        lblPromptExample.setOnClickListener(ExampleTextClickListener())
        lblPromptExample.setTextColor(Color.WHITE)
        // The copy control is a single glyph drawn in the app's font resource at 40 sp, placed at
        // the right edge of the prompt text. Its click action is mode 22.
        lblPromptExampleCopy = TextView(this).also { it.text = "O" }
        lblPromptExampleCopy.layoutParams = FrameLayout.LayoutParams(dpToPx(50), dpToPx(50)).also { it.leftMargin = screenW - dpToPx(60) - dpToPx(40); it.topMargin = dpToPx(30) }
        lblPromptExampleCopy.setTypeface(FontLoader.load(this, R.font.syrivex), Typeface.NORMAL)
        lblPromptExampleCopy.setTextSize(1, 40f); lblPromptExampleCopy.gravity = Gravity.CENTER; lblPromptExampleCopy.textAlignment = View.TEXT_ALIGNMENT_CENTER
        lblPromptExampleCopy.setTextColor(Color.BLACK); lblPromptExampleCopy.setOnClickListener(ButtonClickListener(this, 22))
        lblPromptExampleCopy.setTextColor(Color.WHITE)
        // The prompt label sits at top 30 dp, so the note starts 30 + lineHeight + 10 dp from the
        // top.
        val topOffsetNext = lineHeight + 40
        lblPromptExampleReplace = TextView(this).also { it.text = arrExample[1] }
        lblPromptExampleReplace.setTypeface(null, Typeface.BOLD); lblPromptExampleReplace.setTextSize(1, 15f)
        lblPromptExampleReplace.setTextColor(Color.BLACK)
        measureTextLines(arrExample[1], dm.density * 15f, screenW - dpToPx(60))
        val replaceHeight = pxToDp((dm.density * 15f * 1.2 * lineCount).toInt())
        lblPromptExampleReplace.layoutParams = FrameLayout.LayoutParams(screenW - dpToPx(20) - dpToPx(40), dpToPx(replaceHeight)).also { it.leftMargin = dpToPx(10); it.topMargin = dpToPx(topOffsetNext) }
        // The "result" label and the "try" button share this top, and the result text starts 30 dp
        // below it.
        val ys = topOffsetNext + replaceHeight
        lblPromptExampleReplace.maxLines = 5
        lblPromptExampleReplace.setTextColor(Color.WHITE)
        lblPromptResult = TextView(this).also {
            it.layoutParams = FrameLayout.LayoutParams(screenW - dpToPx(20) - dpToPx(40), dpToPx(30)).also { fp -> fp.leftMargin = dpToPx(10); fp.topMargin = dpToPx(ys) }
            it.text = getString(R.string.result); it.setTypeface(null, Typeface.BOLD); it.setTextSize(1, 25f); it.setTextColor(Color.BLACK); it.setTextColor(Color.WHITE)
        }
        lblPromptResultTry = TextView(this).also { it.text = getString(R.string.try1) }
        lblPromptResultTry.setTypeface(null, Typeface.BOLD); lblPromptResultTry.setTextSize(1, 25f); lblPromptResultTry.gravity = Gravity.CENTER; lblPromptResultTry.setTextColor(Color.WHITE)
        lblPromptResultTry.layoutParams = FrameLayout.LayoutParams(dpToPx(70), dpToPx(30)).also { it.leftMargin = screenW - dpToPx(20) - dpToPx(40) - dpToPx(70); it.topMargin = dpToPx(ys) }
        val tryTop = ys + 30
        lblPromptResultTry.setOnClickListener(ButtonClickListener(this, 23))
        if (isDarkMode(this)) lblPromptResultTry.background = getDrawable(R.drawable.round0new)
        else lblPromptResultTry.background = getDrawable(R.drawable.round0new)
        measureTextLines(arrExample[2], dm.density * 15f, screenW - dpToPx(60))
        // Here the pixel line height is truncated before multiplying by lineCount, so this height
        // can come out a few pixels shorter than the ones above.
        val resultTextHeight = pxToDp((dm.density * 15f * 1.2).toInt() * lineCount)
        lblPromptResultText = TextView(this)
        lblPromptResultText.layoutParams = FrameLayout.LayoutParams(screenW - dpToPx(60), dpToPx(resultTextHeight)).also { it.leftMargin = dpToPx(10); it.topMargin = dpToPx(tryTop) }
        lblPromptResultText.also { it.text = arrExample[2]; it.setTextColor(Color.BLACK); it.maxLines = 100; it.setTypeface(null, Typeface.BOLD); it.setTextSize(1, 15f); it.setTypeface(null, Typeface.BOLD); it.setTextColor(Color.WHITE) }
        // Sum of all blocks in dp; showChatbot uses it to decide how tall the scroll view should
        // be.
        promptHeight = tryTop + resultTextHeight
        scrollLL.addView(lblPrompt); scrollLL.addView(lblPromptExample); scrollLL.addView(lblPromptExampleCopy); scrollLL.addView(lblPromptExampleReplace); scrollLL.addView(lblPromptResult); scrollLL.addView(lblPromptResultText); scrollLL.addView(lblPromptResultTry)
        scrollView.scrollTo(0, 0)
    }

    /**
     * Runs only when the purchase panel already exists and maybeShowPurchase has set
     * maxFreeSearches to 5. It refreshes the panel's countdown at once, then posts TimerRunnable
     * mode 4 after 1080 ms.
     */
    fun startExportTimer() {
        if (::purchaseTitle.isInitialized && maxFreeSearches == 5) {
            searchTimerPurchaseRunnable = TimerRunnable(this, 4)
            updatePurchaseTimer()
            val handler = Handler(Looper.getMainLooper())
            searchTimerPurchase = handler
            handler.postDelayed(searchTimerPurchaseRunnable, 1080L)
        }
    }

    /**
     * Opens the named asset, which throws if the file is missing. BitmapFactory returns null for
     * data it cannot decode.
     */
    fun loadAssetBitmap(fileName: String?): Bitmap? { val s = assets.open(fileName!!); val b = BitmapFactory.decodeStream(s); s.close(); return b }

    /**
     * Shows maxFreeSearches − purchaseCount on the panel; for example, 5 − 3 shows 2. When the
     * count reaches the maximum, the panel is removed and its inflated flag cleared, so the next
     * showPurchasePanel inflates it afresh.
     */
    fun updatePurchaseTimer() {
        if (::purchaseTitle.isInitialized) {
            if (maxFreeSearches > purchaseCount) {
                purchaseTitle.setSpannableFactory(spannableFactory1)
                val remaining = maxFreeSearches - purchaseCount
                purchaseTitle.width
                purchaseTitle.height
                purchaseTitle.setText(buildTimerText(remaining), TextView.BufferType.SPANNABLE)
            } else { cl_All.removeView(purchaseView); isPurchaseInflated = false }
        }
    }

    /**
     * Each tick uses one free step. With maxFreeSearches 2, the first tick shows 1 and the second
     * hides the label.
     */
    fun tickPurchaseCounter() {
        purchaseCount++
        if (maxFreeSearches > purchaseCount) {
            lblPurchaseTimer.setSpannableFactory(spannableFactory0)
            val remaining = maxFreeSearches - purchaseCount
            lblPurchaseTimer.width
            lblPurchaseTimer.height
            lblPurchaseTimer.setText(buildTimerText(remaining), TextView.BufferType.SPANNABLE)
            lblPurchaseTimer.visibility = View.VISIBLE
        } else lblPurchaseTimer.visibility = View.GONE
    }

    /**
     * Tries sizes from 20 sp down to 0 sp in the system density and counts wrapped lines with
     * breakText at the display width minus 75 dp. Text height is the bounds height times the line
     * count. The first size whose height is below the label's layout height is applied at 80
     * percent, so a fit at 20 gives 16 sp. A wrap or match height is negative, so no size fits and
     * the text size is left unchanged.
     */
    fun fitWordLabelsToWidth() {
        val outMetrics = DisplayMetrics()
        val availableWidthPx: Float
        val density: Float
        if (Build.VERSION.SDK_INT >= 30) {
            val currentDisplay = display
            currentDisplay?.getRealMetrics(outMetrics)
            availableWidthPx = currentDisplay!!.width.toFloat()
            density = Resources.getSystem().displayMetrics.density
        } else {
            val dm = windowManager.defaultDisplay
            dm.getMetrics(outMetrics)
            availableWidthPx = dm.width.toFloat()
            density = Resources.getSystem().displayMetrics.density
        }
        val maxWidthPx = (availableWidthPx - density * 75).toInt()
        for (tryIndex in 0 until 21) {
            val text = lbl_word1.text.toString()
            val size = 20 - tryIndex
            val weight = size * outMetrics.density
            val textPaint = TextPaint(); textPaint.textSize = weight
            var cursor = 0; var lines = 0
            while (cursor < text.length) { cursor += textPaint.breakText(text, cursor, text.length, true, maxWidthPx.toFloat(), null); lines++ }
            val boundsWithPadding = Rect(); textPaint.getTextBounds(text, 0, text.length, boundsWithPadding)
            val totalHeight = Math.floor(Math.max(0.0, boundsWithPadding.height() * (lines - 1) * 0.0) + boundsWithPadding.height() * lines).toInt()
            if (lbl_word1.layoutParams.height <= totalHeight) continue
            val fittedSize = (size * 0.8).toFloat()
            lbl_word1.setTextSize(1, fittedSize)
            lbl_word2.setTextSize(1, fittedSize)
            lbl_word1.text = lbl_word1.text.toString()
            lbl_word2.text = lbl_word2.text.toString()
            break
        }
    }

    fun showTitleTooLongAlert() {
        val builder = f3_2(this)
        builder.o(R.string.only_50_title)
        (builder.b as AlertParams).cancelable = false
        builder.p(R.string.ok, DialogActionListener(this, 0))
        val dialog = builder.g()
        dialog.setTitle(R.string.alert)
        dialog.show()
    }

    /**
     * Counts wrapped lines per newline-separated paragraph in bold default type and stores the
     * total in lineCount. An empty paragraph adds no lines, so "a\n\nb" counts 2.
     */
    fun measureTextLines(text: String, textSize: Float, maxWidthPx: Int) {
        val paint: Paint = TextPaint(); paint.textSize = textSize; paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        lineCount = 0
        for (para in text.split("\n")) {
            var c = 0
            while (c < para.length) { c += paint.breakText(para, c, para.length, true, maxWidthPx.toFloat(), null); lineCount++ }
        }
        val r = Rect(); paint.getTextBounds(text, 0, text.length, r)
        val extra = Math.max(0.0, r.height() * (lineCount - 1) * 0.0)
        Math.floor(r.height() * lineCount * 0.6 + extra)
    }

    fun showOnly20WordsAlert() {
        val builder = f3_2(this)
        builder.o(R.string.only_20_word)
        (builder.b as AlertParams).cancelable = false
        builder.p(R.string.ok, DialogClickListener(0))
        val dialog = builder.g()
        dialog.setTitle(R.string.alert)
        dialog.show()
    }

    /**
     * On qualifying attempts, this raises the free limit to 5 and shows it on the panel title. It
     * also hides the close cross, so the panel stays up until updatePurchaseTimer removes it.
     */
    fun maybeShowPurchase() {
        val attempts = sharedPref.getInt(successAttemptKey, 0)
        if (attempts > 10 && attempts % purchaseEvery == 0) {
            hideKeyboard(txt1); hideKeyboard(txt3)
            showPurchasePanel()
            maxFreeSearches = 5
            purchaseTitle.setSpannableFactory(spannableFactory1)
            val remaining = maxFreeSearches
            purchaseTitle.width
            purchaseTitle.height
            purchaseTitle.setText(buildTimerText(remaining), TextView.BufferType.SPANNABLE)
            purchaseCross.visibility = View.GONE
        }
    }

    /**
     * Restores the title and word list from savedValues and writes them back to preferences. It
     * then looks up the saved language code in FruitLanguages.languages and stores that row's
     * columns 0, 3, 4 and 5 as code, flag file, name and word source. If no row matches, the
     * language preferences keep their old values.
     */
    fun restoreSavedState() {
        txt1.text = (savedValues[1] as String).toEditable()
        txt3.text = "".toEditable()
        wordList = (savedValues[3] as String).split("\u2581").toMutableList()
        val editor = sharedPref.edit()
        editor.putString(listTextSaveKey, wordList.joinToString("\u2581"))
        editor.putString(gameTitleSaveKey, txt1.text.toString())
        editor.commit()
        val table = FruitLanguages.languages
        for (row in table.indices) {
            if (table[row][0] == savedValues[0]) {
                val languageEditor = sharedPref.edit()
                languageEditor.putString(defaultLocaleLanguageKey, table[row][0])
                languageEditor.putString(flagFileNameKey, table[row][3])
                languageEditor.putString(languageNameKey, table[row][4])
                languageEditor.putString(emptyPrefKey, table[row][5])
                languageEditor.commit()
                break
            }
        }
        myAdapterList = SearchListAdapter(this, wordList.toTypedArray(), pxToDp(screenWidth))
        lblTotal.text = " " + getString(R.string.total) + " " + wordList.size + "/100"
        listViewMain.adapter = myAdapterList
        imgLanguage.setImageBitmap(loadAssetBitmap("Flags/" + sharedPref.getString(flagFileNameKey, "")))
        lblLanguage.text = sharedPref.getString(languageNameKey, "")
    }

    /**
     * Builds the language picker rows in this order: a "recent" header row with eight copies of
     * that string, up to six languages with non-zero usage, an "all" header row, then every
     * language. Usage counts are read from "lang_" plus the code and written back, which creates
     * missing keys with 0.
     */
    fun loadRecentAndAllLists() {
        val table = FruitLanguages.languages
        FruitLanguages.recentLanguages.clear()
        for (i in table.indices) {
            val frequency = sharedPref.getFloat("lang_" + table[i][0], 0f)
            FruitLanguages.recentLanguages.add(arrayOf<Any?>(table[i][0], table[i][1], table[i][2], table[i][3], table[i][4], table[i][5], frequency))
        }
        val editor = sharedPref.edit()
        for (i in FruitLanguages.recentLanguages.indices) editor.putFloat("lang_" + (FruitLanguages.recentLanguages[i][0] as String), FruitLanguages.recentLanguages[i][6] as Float)
        editor.commit()
        val sorted = FruitLanguages.recentLanguages.sortedWith(LanguageComparator(3)).reversed().toMutableList()
        FruitLanguages.recentLanguages = sorted
        // subList(0, 6) needs at least six languages in the table; the list then holds the six
        // highest after the reversed sort.
        FruitLanguages.recentLanguages = sorted.subList(0, 6)
        for (i in 0 until 6) {
            // Removing from index 5 downward keeps the indices still to be checked valid. For
            // example, counts 5, 2, 0, 0, 0, 0 leave two recent entries.
            val index = 5 - i
            if ((FruitLanguages.recentLanguages[index][6] as Float) == 0.0f) FruitLanguages.recentLanguages.removeAt(index)
        }
        FruitLanguages.dictionaryRows.clear()
        FruitLanguages.dictionaryRows.add(arrayOf<Any?>(getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent)))
        for (item in FruitLanguages.recentLanguages) FruitLanguages.dictionaryRows.add(item)
        FruitLanguages.dictionaryRows.add(arrayOf<Any?>(getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all)))
        for (item in table) FruitLanguages.dictionaryRows.add(item)
    }

    /**
     * Draws the given grid rows and the word list onto the offscreen page in four stages. It finds
     * a font size, lays the words out once to measure their right edge, lays them out again
     * centered, then builds the letter grid and centers it in a4Grid.
     */
    fun layoutWordGrid(array: List<Array<String>>) {
        val dm = DisplayMetrics()
        wordListText = array.map { row -> row.joinToString("\u2581") }.joinToString("\u2582")
        windowManager.defaultDisplay.getMetrics(dm)
        a4Grid.removeAllViews(); a4GameWord.removeAllViews()
        // The list is replaced by a sorted copy, so the page and any later use of wordList show
        // the words in alphabetical order.
        wordList = wordList.sorted().toMutableList()
        // The page watermark carries the app name for non-subscribers and is blank for
        // subscribers.
        if (!isSubscribed()) { a4WaterMark1.text = getString(R.string.app_name); a4WaterMark2.text = getString(R.string.app_name) }
        else { a4WaterMark1.text = ""; a4WaterMark2.text = "" }
        val areaWidth = a4GameWord.layoutParams.width; val areaHeight = a4GameWord.layoutParams.height
        a4GameTitle.text = txt1.text
        // Shrink the font step by step until every word fits into the word area
        var fontSize = 1f
        var step = 0
        // Tries sizes 90 down to 15 px (step 0 to 75). Words are stacked at size × 1.2 per line,
        // and a column closes when it overflows the area height, adding its width plus 20. A size
        // is taken once every word is placed and the last column also fits the width. For example,
        // eight words at 90 need 864 px, which is below 947; with a widest word of 600 px, 620 ≤
        // 2232, so 90 is kept. If no size ever fits all words, fontSize stays 1.
        while (true) {
            val lastIndex = wordList.size - 1
            var columnWidth = 0
            var usedWidth = 0
            var fitted = 0
            if (lastIndex >= 0) {
                var columnHeight = 0
                for (index in 0..lastIndex) {
                    val size = 90 - step
                    val bounds = measureTextBounds(wordList[index], size.toFloat())
                    columnHeight += (size * 1.2).toInt()
                    if (columnWidth < bounds[0]) columnWidth = bounds[0]
                    if (columnHeight > areaHeight) {
                        usedWidth = columnWidth + 20 + usedWidth
                        if (usedWidth > areaWidth) {
                            columnWidth = 0
                            break
                        }
                        columnHeight = 0
                        columnWidth = 0
                    }
                    fitted++
                }
            }
            if (fitted == wordList.size) {
                fontSize = (90 - step).toFloat()
                if (usedWidth + columnWidth + 20 <= areaWidth) break
            }
            if (step == 75) break
            step++
        }
        // This first pass only finds rightEdge, the furthest right edge of any label, so the word
        // block can be centered.
        var rightEdge = 0
        if (wordList.size - 1 >= 0) {
            var firstHeight = 0
            var top = 0
            var left = 0
            var columnWidth = 0
            for (index in wordList.indices) {
                val bounds = measureTextBounds(wordList[index], fontSize)
                if (firstHeight == 0) firstHeight = (fontSize * 1.2).toInt()
                val tv = TextView(this)
                val lineHeight = fontSize * 1.2
                val lineHeightPx = lineHeight.toInt()
                val lp = FrameLayout.LayoutParams(bounds[0], lineHeightPx)
                if (top + lineHeight > areaHeight) {
                    left += columnWidth
                    if (rightEdge <= bounds[0] + left) rightEdge = bounds[0] + left
                    lp.leftMargin = left; lp.topMargin = 0; columnWidth = 0; top = 0
                } else {
                    lp.leftMargin = left
                    if (rightEdge <= bounds[0] + left) rightEdge = bounds[0] + left
                    lp.topMargin = top
                }
                tv.layoutParams = lp
                top += lineHeightPx
                if (columnWidth < bounds[0]) columnWidth = bounds[0]
                tv.text = wordList[index].uppercase(Locale.ROOT); tv.setTextColor(Color.BLACK); tv.setBackgroundColor(Color.TRANSPARENT); tv.setTypeface(null, Typeface.BOLD); tv.gravity = Gravity.LEFT; tv.setTextSize(0, fontSize); a4GameWord.addView(tv)
            }
        }
        // rightEdge is taken again as the largest width plus leftMargin among the views yielded
        // for a4GameWord.
        val children = ChildIterator(a4GameWord, 0)
        while (children.hasNext()) {
            val child = children.next() as View
            val childWidth = child.layoutParams.width
            if (rightEdge <= childWidth + (child.layoutParams as FrameLayout.LayoutParams).leftMargin) {
                rightEdge = child.layoutParams.width + (child.layoutParams as FrameLayout.LayoutParams).leftMargin
            }
        }
        // Half the area width minus half the block width. For example, 2232 and 1000 give 616, and
        // the second pass adds 20 dp to that.
        val startLeft = a4GameWord.layoutParams.width / 2 - rightEdge / 2
        a4GameWord.removeAllViews()
        var leftOffset = dpToPx(20) + startLeft
        if (wordList.size - 1 >= 0) {
            var firstHeight = 0
            var top = 0
            var columnWidth = 0
            for (index in wordList.indices) {
                val bounds = measureTextBounds(wordList[index], fontSize)
                if (firstHeight == 0) firstHeight = bounds[1]
                val tv = TextView(this)
                val size = fontSize.toDouble()
                val lineHeightPx = (size * 1.2).toInt()
                val lp = FrameLayout.LayoutParams(bounds[0], lineHeightPx)
                if (top + lineHeightPx > areaHeight) { leftOffset += columnWidth; lp.leftMargin = leftOffset; lp.topMargin = 0; columnWidth = 0; top = 0 }
                else { lp.leftMargin = leftOffset; lp.topMargin = top }
                // Column width is stored as the label width plus 10, so each new column starts 10
                // px past the widest word in the one before.
                tv.layoutParams = lp; top += lineHeightPx; if (columnWidth < bounds[0]) columnWidth = bounds[0] + 10
                tv.text = wordList[index].uppercase(Locale.ROOT); tv.setTextColor(Color.BLACK); tv.setBackgroundColor(Color.TRANSPARENT); tv.setTypeface(null, Typeface.BOLD); tv.gravity = Gravity.LEFT
                // Words are drawn at 80 percent of the fitted size in both branches, leaving a
                // margin inside each measured label.
                if (LanguageData.isComplexScript(sharedPref.getString(defaultLocaleLanguageKey, "")!!)) tv.setTextSize(0, (size * 0.8).toFloat())
                else tv.setTextSize(0, (size * 0.8).toFloat())
                a4GameWord.addView(tv)
            }
        }
        val rowCount = Ref.IntRef()
        rowCount.element = array.size
        val columnCount = Ref.IntRef()
        // The column count comes from the first row, so an empty array throws here.
        val columns = array[0].size
        columnCount.element = columns
        val cellSize = Ref.DoubleRef()
        val rows = rowCount.element
        val availableWidth = a4Grid.layoutParams.width * 0.92
        val availableHeight = a4Grid.layoutParams.height * 0.92
        val widthCell = availableWidth / columns
        val rowsDouble = rows.toDouble()
        // Uses the smaller of the two cell sizes that fit 92 percent of the area. For a 10 by 10
        // grid in 2232 by 2210, width allows 205.344 but height allows only 203.32, so 203.32 is
        // used.
        cellSize.element = if (!(availableHeight >= widthCell * rowsDouble)) availableHeight / rowsDouble else widthCell
        viewFL = FrameLayout(this)
        val cell = cellSize.element
        val gridLayerWidth = (columnCount.element * cell).toInt()
        val gridLayerHeight = (cell * rowCount.element).toInt()
        val gridParams = FrameLayout.LayoutParams(gridLayerWidth, gridLayerHeight)
        val borderDraw = GradientDrawable(); borderDraw.shape = GradientDrawable.RECTANGLE
        // The border is 3 percent of a cell, converted as dp; for a 203.32 cell, that is 6 dp.
        borderDraw.setStroke(dpToPx((cellSize.element * 0.03).toInt()), Color.BLACK); viewFL.background = borderDraw
        for (row in 0 until rowCount.element) {
            for (col in 0 until columnCount.element) {
                val letter = TextView(this)
                val letterSize = cellSize.element.toInt()
                val scaler = cellSize.element
                // Letters are added row by row, so child index row × columns + col holds that cell
                // in viewFL.
                letter.layoutParams = FrameLayout.LayoutParams(letterSize, letterSize).also { fl -> fl.leftMargin = (col * scaler).toInt(); fl.topMargin = (row * scaler).toInt() }
                letter.text = array[row][col]; letter.setTextColor(Color.BLACK); letter.setBackgroundColor(Color.TRANSPARENT)
                letter.setTypeface(null, Typeface.BOLD); letter.gravity = Gravity.CENTER
                // Complex scripts get 45 percent of the cell as text size, leaving room for
                // stacked marks; other scripts get 50 percent.
                if (LanguageData.isComplexScript(sharedPref.getString(defaultLocaleLanguageKey, "")!!)) letter.setTextSize(0, (cellSize.element * 0.45).toFloat())
                else letter.setTextSize(0, (cellSize.element * 0.5).toFloat())
                viewFL.addView(letter)
            }
        }
        // One hundred more views, sized to a cell and set to GONE, are appended after the letters,
        // at one cell from the left edge and at row offsets 0 to 99.
        for (row in 0 until 100) {
            val hidden = TextView(this)
            val hiddenSize = cellSize.element.toInt()
            val scaler = cellSize.element
            hidden.layoutParams = FrameLayout.LayoutParams(hiddenSize, hiddenSize).also { fl -> fl.leftMargin = scaler.toInt(); fl.topMargin = (row * scaler).toInt() }
            hidden.visibility = View.GONE; hidden.setTextColor(Color.BLACK); hidden.setBackgroundColor(Color.TRANSPARENT)
            viewFL.addView(hidden)
        }
        val centerX = a4Grid.layoutParams.width / 2
        val gridSpan = rowCount.element * cellSize.element
        val half = 2.0
        // Horizontal centering uses the row count and vertical centering the column count; the two
        // spans are equal for the square grids generatePuzzle builds. For example, 1116 − 1016
        // gives a left margin of 100.
        gridParams.leftMargin = centerX - (gridSpan / half).toInt()
        gridParams.topMargin = a4Grid.layoutParams.height / 2 - (columnCount.element * cellSize.element / half).toInt()
        viewFL.layoutParams = gridParams
        a4Grid.addView(viewFL)
        // GridLayoutTask runs after a4Grid's next layout pass and receives the same row, column
        // and cell holders used here.
        a4Grid.post(GridLayoutTask(this, rowCount, columnCount, cellSize, 0))
    }

    /**
     * True if the lifetime product flag is set, or if the subscription flag is set and the stored
     * expiry is later than now. The expiry is parsed as "yyyy-MM-dd HH:mm:ss", and onCreate's
     * first-launch block stores the epoch date there; a value that cannot be parsed makes parse
     * throw ParseException.
     */
    fun isSubscribed(): Boolean {
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val exp = format.parse(sharedPref.getString(subscriptionExpiryKey + "_" + subsProductId, ""))
        val now = Date()
        return sharedPref.getBoolean(proProductId, false) || (sharedPref.getBoolean(subsProductId, false) && now.time < exp.time)
    }

    /**
     * Dark mode is read again after a configuration change, and the theme colors and label fitting
     * are reapplied to the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); isDarkTheme = isDarkMode(this); updateThemeColors(); fitWordLabelsToWidth() }

    /**
     * Preferences, the database helper and the first-launch reset run before super.onCreate.
     * Billing, ad initialization and update checks follow setContentView. Views are then bound,
     * the saved title and list restored, the A4 page built, and either the language picker shown
     * (first open) or the saved flag and name restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        reviewManager = q_2(ReviewService(applicationContext ?: this))
        sharedPref = getSharedPreferences("", Context.MODE_PRIVATE)
        instance = this
        dbHelper = db0(this, "word_search_maker_db", null, 1)
        // While this version flag is absent, every stored value is reset in one commit at the end
        // of the block: no purchases, an epoch subscription expiry, language "en", zeroed
        // counters, a review date of now, and the first-open flag set.
        if (!sharedPref.getBoolean(versionKey + "2.0.7", false)) {
            val editor = sharedPref.edit()
            editor.putString(subscriptionDurationKey + "_" + subsProductId, "")
            val epochDate = Date(0L)
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(epochDate)
            FruitLanguages.recentLanguages.clear()
            val languages = FruitLanguages.languages
            for (i in languages.indices) {
                val frequency = sharedPref.getFloat("lang_" + languages[i][0], 0.0f)
                FruitLanguages.recentLanguages.add(arrayOf<Any?>(languages[i][0], languages[i][1], languages[i][2], languages[i][3], languages[i][4], languages[i][5], frequency))
            }
            for (i in FruitLanguages.recentLanguages.indices) editor.putFloat("lang_" + (FruitLanguages.recentLanguages[i][0] as String), FruitLanguages.recentLanguages[i][6] as Float)
            val sorted = FruitLanguages.recentLanguages.sortedWith(LanguageComparator(4)).toMutableList()
            FruitLanguages.recentLanguages = sorted
            FruitLanguages.recentLanguages = sorted.subList(0, 6)
            for (i in 0 until 6) {
                val index = 5 - i
                if ((FruitLanguages.recentLanguages[index][6] as Float) == 0.0f) FruitLanguages.recentLanguages.removeAt(index)
            }
            FruitLanguages.dictionaryRows.clear()
            FruitLanguages.dictionaryRows.add(arrayOf<Any?>(getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent), getString(R.string.recent)))
            for (element in FruitLanguages.recentLanguages) FruitLanguages.dictionaryRows.add(element)
            FruitLanguages.dictionaryRows.add(arrayOf<Any?>(getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all), getString(R.string.all)))
            for (language in languages) FruitLanguages.dictionaryRows.add(language)
            editor.putString(subscriptionExpiryKey + "_" + subsProductId, dateStr).putString(wordSearchGridLastKey, "").putString(emptyPrefKey, "").putString(lastArrayLastKey, "").putBoolean(isFirstOpenKey, true).putString(defaultLocaleLanguageKey, "en").putString(flagFileNameKey, "").putString(languageNameKey, "").putString(addTextSaveKey, "").putString(listTextSaveKey, "").putString(gameTitleSaveKey, "").putBoolean(versionKey + "2.0.7", true).putBoolean(proProductId, false).putBoolean(subsProductId, false).putInt(updateVersionCodeKey, 0).putLong(updateDateKey, 0L).putInt(updateFibonacciIndexKey, 0).putInt(successAttemptKey, 0).putLong(reviewRequestDateKey, Date().time).putInt(reviewRequestFibonacciIndexKey, 0).putBoolean(isReviewDoneKey, false).putInt(interstitialCreditCountKey, 0).putLong(lastSaveDateTimeKey, Date().time).commit()
        }
        val screenMetrics = DisplayMetrics()
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 30) { display?.getRealMetrics(screenMetrics) }
        else windowManager.defaultDisplay.getMetrics(screenMetrics)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val purchasesListener = billingCallbacks
        if (purchasesListener == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        // The client is created with the activity and the purchases listener, then connected
        // straight away, so purchase updates can arrive early in the screen's life.
        billingClient = PlayBillingClient(this, purchasesListener)
        startBillingConnection()
        // Ads SDK initialization
        val adsSettings = AdsSettingsManager.getInstance()
        run adsInit@{
            // Under initLock, only one caller gets past these checks. A call made while
            // initialization is running or finished returns at once.
            synchronized(adsSettings.initLock) {
                if (adsSettings.isInitializing) return@adsInit
                if (adsSettings.isInitialized) return@adsInit
                adsSettings.isInitializing = true
            }
            synchronized(adsSettings.settingsLock) {
                try {
                    adsSettings.ensureService(this)
                    (adsSettings.service as AdsServiceProxy).setInitializationListener(InitStatusCallback(adsSettings, 0))
                    (adsSettings.service as AdsServiceProxy).setAdapterCreator(qm())
                } catch (e: RemoteException) {
                    AdsLog.error("MobileAdsSettingManager initialization failed", e)
                }
                gg.a(this)
                // Depending on two flag checks, InitTask runs on AdsExecutors.primary or
                // AdsExecutors.secondary, or initializeNow runs on the calling thread.
                if (hh.a.q() as Boolean && AdsFlagStore.instance.values.read(gg.ha) as Boolean) {
                    AdsLog.info("Initializing on bg thread")
                    AdsExecutors.primary.execute(InitTask(adsSettings, this, 0))
                } else if (hh.b.q() as Boolean) {
                    if (AdsFlagStore.instance.values.read(gg.ha) as Boolean) {
                        AdsExecutors.secondary.execute(InitTask(adsSettings, this, 1))
                    } else {
                        AdsLog.info("Initializing on calling thread")
                        adsSettings.initializeNow(this)
                    }
                } else {
                    AdsLog.info("Initializing on calling thread")
                    adsSettings.initializeNow(this)
                }
            }
        }
        interstitialTimer = Handler(Looper.getMainLooper())
        // The first interstitial timer, InterstitialTimerRunnable mode 2, fires 10 seconds after
        // creation.
        interstitialTimer.postDelayed(InterstitialTimerRunnable(this, 2), 10000L)
        val dmScreen = DisplayMetrics(); windowManager.defaultDisplay.getMetrics(dmScreen)
        val widthIn = dmScreen.widthPixels / dmScreen.xdpi; val heightIn = dmScreen.heightPixels / dmScreen.ydpi
        // Screens with a diagonal under 7 inches are locked to portrait, except on API 26. For
        // example, 1080 by 2340 px at 400 dpi is 2.7 by 5.85 inches, a diagonal of about 6.44, so
        // the screen is locked.
        if (!(Math.sqrt((heightIn * heightIn + widthIn * widthIn).toDouble()) >= 7.0) && sdk != 26) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Play Store in-app update checks
        val updateFactory: androidx.fragment.app.d_2
        // ServiceHub.updateFactory is created once per process, under a lock on ServiceHub's
        // class, so concurrent activities share one instance.
        synchronized(ServiceHub::class.java) {
            if (ServiceHub.updateFactory == null) {
                val appContext = applicationContext
                ServiceHub.updateFactory = androidx.fragment.app.d_2(UpdateContext(appContext ?: this))
            }
            updateFactory = ServiceHub.updateFactory!!
        }
        val appUpdateManager = (updateFactory.b as Provider).get() as UpdateManager
        val appUpdateInfo = appUpdateManager.getUpdateInfo()
        val mainExecutor = TaskExecutors.main
        // Each update-info request gets its own success listener, run on the main executor: mode 8
        // with the manager and mode 7 without it.
        appUpdateInfo.listeners.add(SuccessCallback(mainExecutor, ListenerAdapter(UpdateInfoListener(this, appUpdateManager), 8)))
        appUpdateInfo.flush()
        val appUpdateInfoRecheck = appUpdateManager.getUpdateInfo()
        appUpdateInfoRecheck.listeners.add(SuccessCallback(mainExecutor, ListenerAdapter(UpdateInfoListener(this), 7)))
        appUpdateInfoRecheck.flush()
        // Rows are [price text, label, product ID]; subscription rows carry two extra empty fields
        // for the adapter.
        productList = arrayListOf(arrayOf("__.__$", getString(R.string.pro), proProductId))
        subscriptionList = arrayListOf(arrayOf("__.__$", getString(R.string.pro), subsProductId, "", ""))
        // Created before any adapter or theme call, since updateThemeColors and the list header
        // both use it.
        lblTotal = TextView(this)
        isDarkTheme = isDarkMode(this)
        cl_All = findViewById(R.id.cl_all)
        wsTitle = findViewById(R.id.wsTitle)
        txt1 = findViewById(R.id.txt1); txt3 = findViewById(R.id.txt3)
        txt1Cross = findViewById(R.id.txt1Cross); txt3Cross = findViewById(R.id.txt3Cross)
        txt1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        txt3.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        lblAdd = findViewById(R.id.lblAdd); lblExample = findViewById(R.id.lblExample); lblClear = findViewById(R.id.lblClear); lblGenerate = findViewById(R.id.lblGenerate); lblShare = findViewById(R.id.lblShare)
        val lblPurchase: TextView = findViewById(R.id.lblPurchase)
        clPurchase = findViewById(R.id.clPurchase)
        lbl_word1 = findViewById(R.id.lbl_word1); lbl_word2 = findViewById(R.id.lbl_word2)
        llLangauage = findViewById(R.id.linearLayout); lblLanguage = findViewById(R.id.lblLanguage); imgLanguage = findViewById(R.id.imageView)
        val lblHistory1: TextView = findViewById(R.id.lblHistory1)
        // Each clickable view gets ButtonClickListener with its own integer code, using values up
        // to 24 across this class.
        lblHistory1.setOnClickListener(ButtonClickListener(this, 0)); llLangauage.setOnClickListener(ButtonClickListener(this, 1))
        txt1Cross.setOnClickListener(ButtonClickListener(this, 2)); txt3Cross.setOnClickListener(ButtonClickListener(this, 3))
        viewImport = findViewById(R.id.viewImport)
        val viewImportText: TextView = findViewById(R.id.viewImportText)
        val viewImportIcon: TextView = findViewById(R.id.viewImportIcon)
        viewImport.setOnClickListener(ButtonClickListener(this, 4))
        lbl_word1.text = getString(R.string.lbl_word1); lbl_word2.text = getString(R.string.lbl_word2); fitWordLabelsToWidth()
        lblExample.text = getString(R.string.example); lblClear.text = getString(R.string.clear); lblGenerate.text = getString(R.string.generate); lblShare.text = getString(R.string.share); wsTitle.text = getString(R.string.game_title); lblAdd.text = getString(R.string.add); txt1.hint = getString(R.string.game_title); txt3.hint = getString(R.string.type_word)
        lblAdd.setOnClickListener(ButtonClickListener(this, 5)); lblExample.setOnClickListener(ButtonClickListener(this, 6)); lblClear.setOnClickListener(ButtonClickListener(this, 7))
        lblGenerate.setOnClickListener(ButtonClickListener(this, 12)); lblShare.setOnClickListener(ButtonClickListener(this, 17)); clPurchase.setOnClickListener(ButtonClickListener(this, 19))
        listViewMain = findViewById(R.id.listView); txt1.addTextChangedListener(InputWatcher(this, 1)); txt1.onFocusChangeListener = InputFocusListener()
        txt3.addTextChangedListener(InputWatcher(this, 2)); txt3.onFocusChangeListener = InputFocusListener()
        // InputWatcher mode 1 is already attached to txt1, so restoring the saved title fires it.
        txt1.setText(sharedPref.getString(gameTitleSaveKey, "")!!.toEditable())
        wordList = ArrayList()
        val savedText = sharedPref.getString(listTextSaveKey, "")
        val savedWords = if (savedText != null) savedText.split("\u2581").toMutableList() else null
        if (savedWords != null && !savedWords.isEmpty()) for (i in savedWords.indices) if (savedWords[i] != "") wordList.add(savedWords[i])
        lblTotal.text = " " + getString(R.string.total) + " " + wordList.size + "/100"
        myAdapterList = SearchListAdapter(this, wordList.toTypedArray(), pxToDp(screenWidth))
        listViewMain.adapter = myAdapterList
        lblLifeTime = TextView(this); lblLifeTime.text = "   " + getString(R.string.life_time) + "   "
        lblLifeTime.setPadding(pxToDp(5), 0, 0, 0); lblLifeTime.setBackgroundColor(Color.WHITE); lblLifeTime.setTextColor(Color.BLACK)
        val boldTypeface = Typeface.DEFAULT_BOLD
        lblLifeTime.setTypeface(boldTypeface); lblLifeTime.gravity = Gravity.CENTER_VERTICAL; lblLifeTime.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        lblSubscription = TextView(this); lblSubscription.text = "   " + getString(R.string.subscription) + "   "
        lblSubscription.setPadding(pxToDp(5), 0, 0, 0); lblSubscription.setBackgroundColor(Color.WHITE); lblSubscription.setTextColor(Color.BLACK); lblSubscription.setTypeface(boldTypeface); lblSubscription.gravity = Gravity.CENTER_VERTICAL; lblSubscription.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        lblTotal.text = " " + getString(R.string.total) + " " + wordList.size + "/100"
        lblTotal.setPadding(pxToDp(5), 0, 0, 0); lblTotal.setBackgroundColor(Color.WHITE); lblTotal.setTextColor(Color.BLACK); lblTotal.setTypeface(boldTypeface); lblTotal.gravity = Gravity.CENTER_VERTICAL; lblTotal.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        if (Build.VERSION.SDK_INT >= 30) {
            val cache = DisplayCache.instances
            var displayCache: DisplayCache?
            synchronized(cache) {
                // Each activity has one cached DisplayCache, looked up and created under the
                // cache's own lock.
                displayCache = cache.get(this) as DisplayCache?
                if (displayCache == null) {
                    displayCache = DisplayCache(this)
                    cache.put(this, displayCache)
                }
            }
            // Display ID 0 is Display.DEFAULT_DISPLAY, and its display context supplies the width
            // in pixels.
            val defaultDisplay = DisplayLookup.getDisplay(displayCache!!.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager, 0)
            val displayContext = createDisplayContext(defaultDisplay!!)
            screenWidth = displayContext.resources.displayMetrics.widthPixels
            val heightPixels = displayContext.resources.displayMetrics.heightPixels
        } else { val wm = DisplayMetrics(); windowManager.defaultDisplay.getMetrics(wm); screenWidth = wm.widthPixels }
        // Rebuilt now that screenWidth holds the real width; the adapter created earlier was given
        // pxToDp(0).
        myAdapterList = SearchListAdapter(this, wordList.toTypedArray(), pxToDp(screenWidth))
        listViewMain.adapter = myAdapterList; listViewMain.isSmoothScrollbarEnabled = true; listViewMain.addHeaderView(lblTotal)
        listViewMain.onItemClickListener = ListItemClickListener(this, 2)
        // buildA4Layout adds the page to cl_All, so it must come after cl_All is bound.
        buildA4Layout()
        lblPurchaseTimer = findViewById(R.id.lblPurchaseTimer); lblPurchaseTimer.visibility = View.GONE; lblPurchaseTimer.bringToFront()
        lblPurchaseTimer.setOnClickListener(ButtonClickListener(this, 24))
        // On first open, the language picker is shown and the language label left empty; otherwise
        // the saved language name and its flag image from assets are displayed.
        if (sharedPref.getBoolean(isFirstOpenKey, true)) { showDictionary(); lblLanguage.text = "" }
        else { lblLanguage.text = sharedPref.getString(languageNameKey, ""); imgLanguage.setImageBitmap(loadAssetBitmap("Flags/" + sharedPref.getString(flagFileNameKey, ""))) }
        cl_All.viewTreeObserver.addOnGlobalLayoutListener(PeriodicTask(this)); updateThemeColors(); SplashScreen.isMainCreated = true
    }

    /**
     * Inflates the purchase panel only if it is not already showing. It binds the product and
     * subscription lists with their header labels and brings the close cross to the front. Theme
     * colors are reapplied on every call.
     */
    fun showPurchasePanel() {
        hideKeyboard(txt1); hideKeyboard(txt3)
        if (!isPurchaseInflated) {
            isPurchaseInflated = true
            purchaseView = LayoutInflater.from(this).inflate(R.layout.purchase_view, cl_All, false)
            val clClues: ConstraintLayout = purchaseView.findViewById(R.id.clClues)
            purchaseTitle = purchaseView.findViewById(R.id.lblWord); purchaseTitle.text = getString(R.string.purchase)
            (purchaseView.findViewById(R.id.progressBar) as ProgressBar).visibility = View.GONE
            purchaseCross = purchaseView.findViewById(R.id.lblCross)
            val privacyLabel = purchaseView.findViewById<TextView>(R.id.lblPrivacy)
            val termsLabel = purchaseView.findViewById<TextView>(R.id.lblTerms)
            privacyLabel.setOnClickListener(ButtonClickListener(this, 9)); termsLabel.setOnClickListener(ButtonClickListener(this, 10))
            purchaseListView1 = purchaseView.findViewById(R.id.listView1); purchaseListView1.adapter = ProductAdapter(this, productList.toTypedArray(), sharedPref)
            purchaseListView2 = purchaseView.findViewById(R.id.listView2); purchaseListView2.adapter = SubscriptionAdapter(this, subscriptionList.toTypedArray(), sharedPref)
            purchaseListView1.isSmoothScrollbarEnabled = true; purchaseListView2.isSmoothScrollbarEnabled = true
            purchaseListView1.addHeaderView(lblLifeTime); purchaseListView2.addHeaderView(lblSubscription)
            val progressBar: ProgressBar = purchaseView.findViewById(R.id.progressBar)
            cl_All.addView(purchaseView); purchaseCross.bringToFront()
            purchaseCross.setOnClickListener(ButtonClickListener(this, 11))
        }
        updateThemeColors()
    }

    /**
     * On later calls, the existing panel is only made visible. On the first call, the panel is
     * inflated, the English example is shown, and the scroll view is sized. If at least 100 dp are
     * left after 250 dp of chrome and the content, the scroll view takes the content height;
     * otherwise it takes the screen height minus 350 dp. For example, 800 − 250 − 300 leaves 250,
     * so a 300 dp content height is used.
     */
    fun showChatbot() {
        hideKeyboard(txt1); hideKeyboard(txt3)
        if (isChatbotInflated) { chatbotView.visibility = View.VISIBLE }
        else {
            isChatbotInflated = true
            chatbotView = LayoutInflater.from(this).inflate(R.layout.chatbot_view, cl_All, false)
            val flChatbot: ConstraintLayout = chatbotView.findViewById(R.id.flChatbot)
            val clView: ConstraintLayout = chatbotView.findViewById(R.id.clView)
            val tvTitle: TextView = chatbotView.findViewById(R.id.lblTitle)
            val clSegment: ConstraintLayout = chatbotView.findViewById(R.id.clSegment)
            segment1 = chatbotView.findViewById(R.id.segment1); segment2 = chatbotView.findViewById(R.id.segment2)
            scrollView = chatbotView.findViewById(R.id.scrollView); scrollLL = chatbotView.findViewById(R.id.scrollLL)
            val clThree: ConstraintLayout = chatbotView.findViewById(R.id.clThree)
            lblPaste = chatbotView.findViewById(R.id.lblPaste); lblClear1 = chatbotView.findViewById(R.id.lblClear)
            lblAdd1 = chatbotView.findViewById(R.id.lblAdd); lblTextGuideline = chatbotView.findViewById(R.id.lblTextGuideline)
            textView = chatbotView.findViewById(R.id.textView); lblCross = chatbotView.findViewById(R.id.lblCross)
            segment1.text = getString(R.string.example) + " 1"; segment2.text = getString(R.string.example) + " 2"
            segment1.setOnClickListener(ButtonClickListener(this, 13)); segment2.setOnClickListener(ButtonClickListener(this, 14))
            segment1.setBackground(getDrawable(R.drawable.round0orange)); segment2.setBackground(getDrawable(R.drawable.round0))
            if (isDarkMode(this)) { segment1.setTextColor(Color.parseColor("#000000")); segment2.setTextColor(Color.WHITE) }
            else { segment1.setTextColor(Color.parseColor("#F35F0D")); segment2.setTextColor(Color.WHITE) }
            showExampleResult(exampleTextsEn)
            val dmChat = DisplayMetrics(); windowManager.defaultDisplay.getMetrics(dmChat)
            val chatY = dmChat.heightPixels; val chatX = dmChat.widthPixels
            var scrollViewHeight = pxToDp(chatY)
            if (scrollViewHeight - 250 - promptHeight > 100) {
                val layoutParams = scrollView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = dpToPx(promptHeight); scrollView.layoutParams = layoutParams
            } else {
                val layoutParams = scrollView.layoutParams as ConstraintLayout.LayoutParams
                scrollViewHeight -= 350
                layoutParams.height = dpToPx(scrollViewHeight); scrollView.layoutParams = layoutParams
            }
            textView.addTextChangedListener(InputWatcher(this, 0)); textView.onFocusChangeListener = InputFocusListener()
            lblTextGuideline.text = getString(R.string.write_paste) + " (0/100)"
            lblPaste.setOnClickListener(ButtonClickListener(this, 15)); lblClear1.setOnClickListener(ButtonClickListener(this, 16))
            // The add and close controls both receive the screen width in pixels, with modes 0 and
            // 1.
            lblAdd1.setOnClickListener(ButtonClickListener2(chatX, 0, this)); lblCross.setOnClickListener(ButtonClickListener2(chatX, 1, this))
            cl_All.addView(chatbotView)
        }
        updateThemeColors()
    }

    fun showDictionary() {
        hideKeyboard(txt1); hideKeyboard(txt3)
        // On reveal, the adapter is rebuilt from dictionaryRows as they now stand. The rows are
        // only rebuilt, through loadRecentAndAllLists, on first inflation.
        if (isDictionaryInflated) { dictionaryView.visibility = View.VISIBLE; dictionaryListView.adapter = SearchListAdapter(this, FruitLanguages.dictionaryRows.toTypedArray(), pxToDp(screenWidth)) }
        else {
            isDictionaryInflated = true
            dictionaryView = LayoutInflater.from(this).inflate(R.layout.dictionary_view, cl_All, false)
            val tvTitle: TextView = dictionaryView.findViewById(R.id.lblDictionary)
            dictionaryListView = dictionaryView.findViewById(R.id.listView1); dictionaryCross = dictionaryView.findViewById(R.id.lblCross)
            val dictLayout: ConstraintLayout = dictionaryView.findViewById(R.id.clDictionary)
            loadRecentAndAllLists(); dictionaryListView.adapter = SearchListAdapter(this, FruitLanguages.dictionaryRows.toTypedArray(), pxToDp(screenWidth)); dictionaryListView.isSmoothScrollbarEnabled = true
            cl_All.addView(dictionaryView); dictionaryListView.onItemClickListener = ListItemClickListener(this, 1)
            dictionaryCross.bringToFront(); dictionaryCross.setOnClickListener(ButtonClickListener(this, 18))
        }
        updateThemeColors()
    }

    /**
     * Builds a 2480 by 3508 pixel page, which is A4 at 300 dpi. Its margins equal the larger
     * screen side, so the page lies outside the visible area but is still laid out for drawing.
     * From the top: watermark 0–70, title 70–245, grid 245–2455, words 2490–3437, and watermark
     * 3437–3507. The side margins of 124 around the 2232 content width add up to 2480.
     */
    fun buildA4Layout() {
        viewA4 = FrameLayout(this)
        val pageWidth = 2480
        val taLayoutParams = FrameLayout.LayoutParams(pageWidth, 3508)
        val dmGrid = DisplayMetrics(); windowManager.defaultDisplay.getMetrics(dmGrid)
        val vc = dmGrid.heightPixels; val hr = dmGrid.widthPixels
        taLayoutParams.leftMargin = maxOf(vc, hr); taLayoutParams.topMargin = maxOf(vc, hr)
        viewA4.layoutParams = taLayoutParams; viewA4.setBackgroundColor(Color.WHITE); cl_All.addView(viewA4); viewA4.id = View.generateViewId()
        val rules = ConstraintRules(); rules.copyFrom(cl_All)
        // ConstraintSet side 3 is TOP and side 1 is LEFT, so the page is pinned below and to the
        // right of cl_All's origin by the same margin.
        rules.connect(viewA4.id, 3, cl_All.id, 3, maxOf(vc, hr)); rules.connect(viewA4.id, 1, cl_All.id, 1, maxOf(vc, hr))
        val layout = cl_All
        rules.applyTo(layout); layout.setConstraintSet(null); layout.requestLayout()
        a4GameWord = FrameLayout(this)
        val wgLayoutParams = FrameLayout.LayoutParams(2232, 947).also { it.leftMargin = 124; it.topMargin = 2490 }
        a4GameWord.layoutParams = wgLayoutParams; viewA4.addView(a4GameWord)
        a4Grid = FrameLayout(this)
        val glLayoutParams = FrameLayout.LayoutParams(2232, 2210).also { it.leftMargin = 124; it.topMargin = 245 }
        a4Grid.layoutParams = glLayoutParams; viewA4.addView(a4Grid)
        a4WaterMark1 = TextView(this); val wm1LayoutParams = FrameLayout.LayoutParams(pageWidth, 70).also { it.leftMargin = 0; it.topMargin = 0 }
        a4WaterMark1.layoutParams = wm1LayoutParams; a4WaterMark1.setTextColor(Color.BLACK)
        a4WaterMark1.setTypeface(null, Typeface.BOLD); a4WaterMark1.setTextSize(0, 52.62f)
        a4WaterMark1.gravity = Gravity.CENTER; viewA4.addView(a4WaterMark1)
        a4WaterMark2 = TextView(this); val wm2LayoutParams = FrameLayout.LayoutParams(pageWidth, 70).also { it.leftMargin = 0; it.topMargin = 3437 }
        a4WaterMark2.layoutParams = wm2LayoutParams; a4WaterMark2.setTextColor(Color.BLACK); a4WaterMark2.setTypeface(null, Typeface.BOLD)
        a4WaterMark2.setTextSize(0, 52.62f); a4WaterMark2.gravity = Gravity.CENTER; viewA4.addView(a4WaterMark2)
        if (!isSubscribed()) { a4WaterMark1.text = getString(R.string.app_name); a4WaterMark2.text = getString(R.string.app_name) }
        else { a4WaterMark1.text = ""; a4WaterMark2.text = "" }
        a4GameTitle = TextView(this); val gtLayoutParams = FrameLayout.LayoutParams(2232, 175).also { it.leftMargin = 124; it.topMargin = 70 }
        a4GameTitle.layoutParams = gtLayoutParams; a4GameTitle.setTextColor(Color.BLACK)
        a4GameTitle.setTypeface(null, Typeface.BOLD); a4GameTitle.setTextSize(0, 105.24f); a4GameTitle.gravity = Gravity.CENTER
        viewA4.addView(a4GameTitle)
    }

    external fun arrResults(): String

    /**
     * The counterpart of arrResults for the cluster-based path, read right after createPuzzleWI.
     */
    external fun arrResultsI(): String

    external fun createPuzzleW(width: Int, height: Int, letters: String, words: Array<String>): String

    external fun createPuzzleWI(width: Int, height: Int, words: Array<String>, charsets: Array<String>): String
}
