/*
 * Builds list rows in code for three kinds of data, with the layout fixed at construction by which
 * overload is called. Mode 0 and mode 1 rows read Object[] items and load a flag bitmap from the
 * app's assets. Mode 2 rows show one String and a delete glyph. The glyph buttons in modes 1 and 2
 * carry the row position as their view id and pass taps to ItemClickListener with actions 0 and 1,
 * which use that id to index MainActivity.historyList or MainActivity.wordList. Asset I/O failures
 * inside getView are rethrown unchecked through sneakyThrow.
 */
package app.billing;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;
import y6.e_2;

import java.io.InputStream;
import java.util.Locale;

// Adapter that builds one of three row layouts, chosen by the constructor:
//  mode == 0: section headers ("recent" / "all") and rows with a flag image
//  mode == 1: rows with a flag, a score out of 100 and an action button
//  mode == 2: single-string rows with a delete button
public final class SearchListAdapter extends ArrayAdapter {
    public static final int DEFAULT_VALUE;
    /**
     * Set only by the constructors and read by the switch in getView; any value other than 0 and 1
     * takes the mode 2 branch.
     */
    public final int mode;
    public final boolean isLtr;
    /**
     * Row width in dp, converted to px for each row; ItemClickListener also passes it on when it
     * rebuilds the word list.
     */
    public final int columnWidth;

    static {
        DEFAULT_VALUE = 0;
    }

    // Mode 0
    public SearchListAdapter(MainActivity ref, Object[][] strings, int columnWidth) {
        super(ref, -1, -1, strings);
        this.mode = 0;
        e_2.e("strings", strings);
        this.columnWidth = columnWidth;
        // Compared once here; in RTL locales every row sets right margins instead of left ones.
        this.isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
    }

    // Mode 1
    public SearchListAdapter(Context context, Object[][] strings, int columnWidth) {
        super(context, -1, -1, strings);
        this.mode = 1;
        e_2.e("strings", strings);
        e_2.b(context);
        this.columnWidth = columnWidth;
        this.isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
    }

    // Mode 2: one string per row
    public SearchListAdapter(Context context, String[] strings, int columnWidth) {
        // Items are Strings, and the mode 2 branch of getView casts each one to String.
        super(context, -1, -1, strings);
        this.mode = 2;
        e_2.e("strings", strings);
        e_2.b(context);
        this.columnWidth = columnWidth;
        this.isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
    }

    // One pixel expressed in dp, truncated to int; used as vertical row padding
    public static int hairlineDp() {
        Resources system = Resources.getSystem();
        // Truncates 1/density: density 2.0 gives 0.5 and so 0, while density 1.0 gives 1, so rows
        // get no vertical padding on displays denser than 1.0.
        return (int) (((float) 1) / system.getDisplayMetrics().density);
    }

    // Converts dp to px using the device's display density
    public static int dpToPx(int i) {
        Resources system = Resources.getSystem();
        // Truncates toward zero: 15 dp at density 1.5 gives 22 px.
        return (int) (((float) i) * system.getDisplayMetrics().density);
    }

    // Same formula as dpToPx, used by mode 1 rows
    public static int dpToPxMargin(int i) {
        Resources system = Resources.getSystem();
        return (int) (((float) i) * system.getDisplayMetrics().density);
    }

    // Same formula as dpToPx, used by mode 2 rows
    public static int dpToPxSize(int i) {
        Resources system = Resources.getSystem();
        return (int) (((float) i) * system.getDisplayMetrics().density);
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // Every branch builds a fresh FrameLayout and never reuses the recycled view; any
        // Throwable, including a checked IOException from asset loading, is passed to sneakyThrow.
        try {
            switch (mode) {
                case 0:
                    e_2.e("parent", viewGroup);
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    Object item = getItem(i);
                    e_2.b(item);
                    // A row is a header when item[0] equals the localized recent or all string;
                    // the second comparison runs only if the first one fails.
                    boolean isHeader = e_2.a(((Object[]) item)[0].toString(), getContext().getString(R.string.recent));
                    if (!isHeader) {
                        Object item1 = getItem(i);
                        e_2.b(item1);
                        isHeader = e_2.a(((Object[]) item1)[0].toString(), getContext().getString(R.string.all));
                    }
                    if (isHeader) {
                        // Headers are 15 dp high and light gray in both themes, with item[0] shown
                        // as 10 sp text.
                        frameLayout.setLayoutParams(new AbsListView.LayoutParams(dpToPx(columnWidth), dpToPx(15)));
                        frameLayout.setPadding(0, hairlineDp(), 0, hairlineDp());
                        if (MainActivity.isDarkTheme) {
                            frameLayout.setBackgroundColor(Color.LTGRAY);
                        } else {
                            frameLayout.setBackgroundColor(Color.LTGRAY);
                        }
                        TextView textView = new TextView(getContext());
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(columnWidth), dpToPx(15));
                        if (isLtr) {
                            layoutParams.leftMargin = dpToPx(5);
                        } else {
                            layoutParams.rightMargin = dpToPx(5);
                        }
                        layoutParams.topMargin = 0;
                        textView.setLayoutParams(layoutParams);
                        if (MainActivity.isDarkTheme) {
                            textView.setTextColor(Color.WHITE);
                        } else {
                            textView.setTextColor(Color.BLACK);
                        }
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextSize(10.0f);
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        frameLayout.addView(textView);
                        Object item2 = getItem(i);
                        e_2.b(item2);
                        textView.setText(((Object[]) item2)[0].toString());
                        textView.setLineSpacing(0.0f, 0.0f);
                    } else {
                        // Data rows are 44 dp high: item[2] sits on a 24 dp line and item[4] below
                        // it from 24 dp. Both start 70 dp from the leading edge, which clears the
                        // 60 dp flag placed at 5 dp.
                        frameLayout.setLayoutParams(new AbsListView.LayoutParams(dpToPx(columnWidth), dpToPx(44)));
                        frameLayout.setPadding(0, hairlineDp(), 0, hairlineDp());
                        if (MainActivity.isDarkTheme) {
                            frameLayout.setBackgroundColor(Color.BLACK);
                        } else {
                            frameLayout.setBackgroundColor(Color.WHITE);
                        }
                        TextView textView2 = new TextView(getContext());
                        // A width of columnWidth - 70 keeps the text inside the row after the 70
                        // dp offset; columnWidth 300 gives 230 dp.
                        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(dpToPx(columnWidth - 70), dpToPx(24));
                        if (isLtr) {
                            layoutParams2.leftMargin = dpToPx(70);
                        } else {
                            layoutParams2.rightMargin = dpToPx(70);
                        }
                        layoutParams2.topMargin = 0;
                        textView2.setLayoutParams(layoutParams2);
                        if (MainActivity.isDarkTheme) {
                            textView2.setTextColor(Color.WHITE);
                        } else {
                            textView2.setTextColor(Color.BLACK);
                        }
                        textView2.setTypeface(null, Typeface.BOLD);
                        textView2.setTextSize(16.0f);
                        textView2.setGravity(Gravity.CENTER_VERTICAL);
                        frameLayout.addView(textView2);
                        Object item3 = getItem(i);
                        e_2.b(item3);
                        textView2.setText(((Object[]) item3)[2].toString());
                        textView2.setLineSpacing(0.0f, 0.0f);
                        TextView textView3 = new TextView(getContext());
                        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(dpToPx(columnWidth - 70), dpToPx(20));
                        if (isLtr) {
                            layoutParams3.leftMargin = dpToPx(70);
                        } else {
                            layoutParams3.rightMargin = dpToPx(70);
                        }
                        layoutParams3.topMargin = dpToPx(24);
                        textView3.setLayoutParams(layoutParams3);
                        textView3.setTextSize(10.0f);
                        textView3.setMinLines(4);
                        if (MainActivity.isDarkTheme) {
                            textView3.setTextColor(Color.WHITE);
                        } else {
                            textView3.setTextColor(Color.BLACK);
                        }
                        textView3.setTypeface(null, Typeface.BOLD);
                        frameLayout.addView(textView3);
                        Object item4 = getItem(i);
                        e_2.b(item4);
                        textView3.setText(((Object[]) item4)[4].toString());
                        ImageView imageView = new ImageView(getContext());
                        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(40));
                        if (isLtr) {
                            layoutParams4.leftMargin = dpToPx(5);
                        } else {
                            layoutParams4.rightMargin = dpToPx(5);
                        }
                        layoutParams4.topMargin = dpToPx(2);
                        imageView.setLayoutParams(layoutParams4);
                        Object item5 = getItem(i);
                        e_2.b(item5);
                        // item[3] is used as the whole file name under Flags/ with no extension
                        // added, unlike mode 1, which adds .png.
                        String str = "Flags/" + ((Object[]) item5)[3];
                        AssetManager assetManager = getContext().getAssets();
                        e_2.b(str);
                        // AssetManager.open throws IOException for a missing file, which
                        // propagates through sneakyThrow and fails the whole getView call.
                        InputStream inputStream = assetManager.open(str);
                        e_2.d("assetManager.open(fileName!!)", inputStream);
                        Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // image view empty rather than failing.
                        imageView.setImageBitmap(decodeStream);
                        frameLayout.addView(imageView);
                    }
                    return frameLayout;
                case 1:
                    e_2.e("parent", viewGroup);
                    FrameLayout frameLayout2 = new FrameLayout(getContext());
                    // Mode 1 rows use the same 44 dp geometry as mode 0 but call dpToPxMargin and
                    // put two lines in the top text box.
                    frameLayout2.setLayoutParams(new AbsListView.LayoutParams(dpToPxMargin(columnWidth), dpToPxMargin(44)));
                    frameLayout2.setPadding(0, hairlineDp(), 0, hairlineDp());
                    if (MainActivity.isDarkTheme) {
                        frameLayout2.setBackgroundColor(Color.BLACK);
                    } else {
                        frameLayout2.setBackgroundColor(Color.WHITE);
                    }
                    TextView textView4 = new TextView(getContext());
                    FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(dpToPxMargin(columnWidth - 70), dpToPxMargin(24));
                    if (isLtr) {
                        layoutParams5.leftMargin = dpToPxMargin(70);
                    } else {
                        layoutParams5.rightMargin = dpToPxMargin(70);
                    }
                    layoutParams5.topMargin = 0;
                    textView4.setLayoutParams(layoutParams5);
                    if (MainActivity.isDarkTheme) {
                        textView4.setTextColor(Color.WHITE);
                    } else {
                        textView4.setTextColor(Color.BLACK);
                    }
                    textView4.setTypeface(null, Typeface.BOLD);
                    textView4.setTextSize(10.0f);
                    textView4.setGravity(Gravity.CENTER_VERTICAL);
                    textView4.setMaxLines(2);
                    Object item6 = getItem(i);
                    e_2.b(item6);
                    String valueOf = String.valueOf(((Object[]) item6)[1]);
                    Object item7 = getItem(i);
                    e_2.b(item7);
                    // item[1] and item[2] appear on two lines: item[1] "abc" and item[2] 87 give
                    // "abc" over "87/100". A null item[1] shows as "null" through String.valueOf,
                    // and setMaxLines(2) limits the box to those two lines.
                    textView4.setText(valueOf + "\n" + ((Object[]) item7)[2] + "/100");
                    frameLayout2.addView(textView4);
                    TextView textView5 = new TextView(getContext());
                    FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(dpToPxMargin(columnWidth - 70), dpToPxMargin(20));
                    if (isLtr) {
                        layoutParams6.leftMargin = dpToPxMargin(70);
                    } else {
                        layoutParams6.rightMargin = dpToPxMargin(70);
                    }
                    layoutParams6.topMargin = dpToPxMargin(24);
                    textView5.setLayoutParams(layoutParams6);
                    textView5.setTextSize(10.0f);
                    textView5.setMinLines(4);
                    if (MainActivity.isDarkTheme) {
                        textView5.setTextColor(Color.WHITE);
                    } else {
                        textView5.setTextColor(Color.BLACK);
                    }
                    textView5.setTypeface(null, Typeface.BOLD);
                    frameLayout2.addView(textView5);
                    Object item8 = getItem(i);
                    e_2.b(item8);
                    // item[5] fills the lower text, so mode 1 items need at least six elements.
                    textView5.setText(((Object[]) item8)[5].toString());
                    ImageView imageView2 = new ImageView(getContext());
                    FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(dpToPxMargin(60), dpToPxMargin(40));
                    if (isLtr) {
                        layoutParams7.leftMargin = dpToPxMargin(5);
                    } else {
                        layoutParams7.rightMargin = dpToPxMargin(5);
                    }
                    layoutParams7.topMargin = dpToPxMargin(2);
                    imageView2.setLayoutParams(layoutParams7);
                    String substring = "Flags/";
                    Object item9 = getItem(i);
                    e_2.b(item9);
                    // item[0] selects the flag file; unlike mode 0, the name is built from this
                    // code plus .png.
                    String string = ((Object[]) item9)[0].toString();
                    e_2.e("string", string);
                    // Some language codes share one flag file
                    switch (string.hashCode()) {
                        case -1953013226:
                            if (string.equals("sr-latin")) {
                                string = "sr";
                                break;
                            }
                            break;
                        case 104601644:
                            // "nb_no" here and "nn_no" below both map to "no", and "sr-latin" maps
                            // to "sr", so these codes load the same file as the shorter code.
                            if (string.equals("nb_no")) {
                                string = "no";
                                break;
                            }
                            break;
                        case 104959136:
                            if (string.equals("nn_no")) {
                                string = "no";
                                break;
                            }
                            break;
                    }
                    // x0.a_2.o receives a StringBuilder holding "Flags/", the mapped code and
                    // ".png"; its result is opened as an asset path.
                    String flagFile = x0.a_2.o(new StringBuilder(substring), string, ".png");
                    AssetManager assetManager2 = getContext().getAssets();
                    e_2.b(flagFile);
                    InputStream inputStream2 = assetManager2.open(flagFile);
                    e_2.d("assetManager.open(fileName!!)", inputStream2);
                    Bitmap decodeStream2 = BitmapFactory.decodeStream(inputStream2);
                    inputStream2.close();
                    imageView2.setImageBitmap(decodeStream2);
                    frameLayout2.addView(imageView2);
                    TextView textView6 = new TextView(getContext());
                    FrameLayout.LayoutParams layoutParams8 = new FrameLayout.LayoutParams(dpToPxMargin(40), dpToPxMargin(40));
                    if (isLtr) {
                        // Fixed at 255 dp rather than derived from columnWidth; for columnWidth
                        // 300 this matches mode 2's columnWidth - 45 placement.
                        layoutParams8.leftMargin = dpToPxMargin(255);
                    } else {
                        layoutParams8.rightMargin = dpToPxMargin(255);
                    }
                    layoutParams8.topMargin = dpToPxMargin(2);
                    textView6.setLayoutParams(layoutParams8);
                    if (MainActivity.isDarkTheme) {
                        textView6.setTextColor(Color.WHITE);
                    } else {
                        textView6.setTextColor(Color.BLACK);
                    }
                    textView6.setTextSize(40.0f);
                    // The row position becomes the view id, and ItemClickListener action 0 reads
                    // historyList at that index, so row i must correspond to historyList entry i.
                    textView6.setId(i);
                    textView6.setOnClickListener(new ItemClickListener(this, 0));
                    // 17 is Gravity.CENTER, which centers the glyph in its 40 dp box.
                    textView6.setGravity(17);
                    textView6.setTypeface(null, Typeface.BOLD);
                    frameLayout2.addView(textView6);
                    textView6.setText("s");
                    // The button shows the character "s" drawn in R.font.syrivex, loaded through
                    // a0.p_2.a, so changing either the character or the font changes what the
                    // button shows.
                    textView6.setTypeface(a0.p_2.a(getContext(), R.font.syrivex), dpToPxMargin(40));
                    return frameLayout2;
                default:
                    e_2.e("parent", viewGroup);
                    FrameLayout frameLayout3 = new FrameLayout(getContext());
                    // The text takes columnWidth - 55 dp, leaving room for the 40 dp button at
                    // columnWidth - 45 dp; for columnWidth 300 the text ends at 250 dp and the
                    // button spans 255 to 295 dp.
                    frameLayout3.setLayoutParams(new AbsListView.LayoutParams(dpToPxSize(columnWidth), dpToPxSize(44)));
                    frameLayout3.setPadding(0, hairlineDp(), 0, hairlineDp());
                    if (MainActivity.isDarkTheme) {
                        frameLayout3.setBackgroundColor(Color.BLACK);
                    } else {
                        frameLayout3.setBackgroundColor(Color.WHITE);
                    }
                    TextView textView7 = new TextView(getContext());
                    FrameLayout.LayoutParams layoutParams9 = new FrameLayout.LayoutParams(dpToPxSize(columnWidth - 55), dpToPxSize(44));
                    // In RTL this leftMargin also stays set, so both side margins are 5 dp there.
                    layoutParams9.leftMargin = dpToPxSize(5);
                    if (isLtr) {
                        layoutParams9.leftMargin = dpToPxSize(5);
                    } else {
                        layoutParams9.rightMargin = dpToPxSize(5);
                    }
                    layoutParams9.topMargin = 0;
                    textView7.setLayoutParams(layoutParams9);
                    if (MainActivity.isDarkTheme) {
                        textView7.setTextColor(Color.WHITE);
                    } else {
                        textView7.setTextColor(Color.BLACK);
                    }
                    textView7.setTypeface(null, Typeface.BOLD);
                    textView7.setTextSize(16.0f);
                    textView7.setGravity(Gravity.CENTER_VERTICAL);
                    frameLayout3.addView(textView7);
                    Object item10 = getItem(i);
                    e_2.b(item10);
                    textView7.setText(((String) item10).toString());
                    textView7.setLineSpacing(0.0f, 0.0f);
                    TextView textView8 = new TextView(getContext());
                    FrameLayout.LayoutParams layoutParams10 = new FrameLayout.LayoutParams(dpToPxSize(40), dpToPxSize(40));
                    if (isLtr) {
                        layoutParams10.leftMargin = dpToPxSize(columnWidth - 45);
                    } else {
                        layoutParams10.rightMargin = dpToPxSize(columnWidth - 45);
                    }
                    layoutParams10.topMargin = dpToPxSize(2);
                    textView8.setLayoutParams(layoutParams10);
                    if (MainActivity.isDarkTheme) {
                        textView8.setTextColor(Color.WHITE);
                    } else {
                        textView8.setTextColor(Color.BLACK);
                    }
                    textView8.setTextSize(40.0f);
                    // Row position as id: ItemClickListener action 1 removes MainActivity.wordList
                    // at that index and then rebuilds this adapter, which renumbers the ids.
                    textView8.setId(i);
                    textView8.setOnClickListener(new ItemClickListener(this, 1));
                    textView8.setTypeface(null, Typeface.BOLD);
                    textView8.setGravity(17);
                    frameLayout3.addView(textView8);
                    textView8.setText("s");
                    textView8.setTypeface(a0.p_2.a(getContext(), R.font.syrivex), dpToPxSize(40));
                    return frameLayout3;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword here only satisfies the compiler's
            // check that the method ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception (asset I/O) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, this cast performs no runtime check, and the same Throwable object
        // propagates with its original type and stack trace.
        throw (T) thrown;
    }
}
