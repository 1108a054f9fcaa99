/*
 * Runnable with three behaviours chosen by mode, its four Object fields cast to whatever that mode
 * needs. Mode 0 reposts a mode-1 copy onto the activity's A4 grid view. Mode 1 captures the puzzle
 * bitmap, then sizes, places and rotates one outline view per placed word inside viewFL, and posts
 * MainActivityRunnable mode 5, which leads on to the export dialog. Any other mode treats the
 * fields as a scheduler, transport context, callback and event, looks up a backend for the context
 * and schedules the event that backend returns.
 */
package app.billing;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.syrivex.word.search.generator.MainActivity;

import java.util.ArrayList;
import java.util.logging.Logger;

import k0.t0_2;
import app.utils.ParcelAndViewUtils;
import y6.e_2;

import kotlin.jvm.internal.Ref;

public final class GridDrawRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 and 1 for puzzle drawing, anything else for event scheduling.
     * Modes 0 and 1 expect owner to be a MainActivity, row1 and column1 Ref.IntRef grid dimensions
     * and wh a Ref.DoubleRef cell size.
     */
    public final int mode;
    public final Object owner;
    public final Object row1;
    public final Object column1;
    public final Object wh;

    public GridDrawRunnable(Object owner, Object row1, Object column1, Object wh, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.row1 = row1;
        this.column1 = column1;
        this.wh = wh;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object owner = this.owner;
        Object wh = this.wh;
        Object column1 = this.column1;
        Object row1 = this.row1;
        switch (this.mode) {
            case 0: {
                ListView listView = MainActivity.purchaseListStatic;
                MainActivity mainActivity = (MainActivity) owner;
                e_2.e("this$0", mainActivity);
                Ref.IntRef rowHolder = (Ref.IntRef) row1;
                e_2.e("$row1", rowHolder);
                Ref.IntRef columnHolder = (Ref.IntRef) column1;
                e_2.e("$column1", columnHolder);
                Ref.DoubleRef sizeHolder = (Ref.DoubleRef) wh;
                e_2.e("$wh", sizeHolder);
                // Posting onto the grid view defers mode 1 until messages already queued on that
                // view's thread have run, instead of drawing inside the current call.
                mainActivity.getA4Grid().post(new GridDrawRunnable(mainActivity, rowHolder, columnHolder, sizeHolder, 1));
                return;
            }
            case 1: {
                ListView listView = MainActivity.purchaseListStatic;
                MainActivity mainActivity = (MainActivity) owner;
                e_2.e("this$0", mainActivity);
                Ref.IntRef rowHolder = (Ref.IntRef) row1;
                Ref.IntRef columnHolder = (Ref.IntRef) column1;
                Ref.DoubleRef sizeHolder = (Ref.DoubleRef) wh;
                // Captured before this loop makes any outline view visible or moves it.
                mainActivity.wordsearchBitmap = MainActivity.createLayoutBitmap(mainActivity.getViewA4());
                // Counts placements actually drawn; rows with three or fewer entries are skipped
                // and do not consume an outline view.
                int placedIndex = 0;
                words:
                for (Object[] placement : (ArrayList<Object[]>) mainActivity.getResultRows()) {
                    // A placement row holds word, direction, row and column at indices 0 to 3. Row
                    // and column are parsed from their string forms, so a non-numeric value throws
                    // NumberFormatException.
                    if (placement.length > 3) {
                        int column = Integer.parseInt(placement[3].toString());
                        int row = Integer.parseInt(placement[2].toString());
                        String direction = placement[1].toString();
                        String word = placement[0].toString();
                        FrameLayout gridLayer = mainActivity.getViewFL();
                        // The first rowHolder.element * columnHolder.element children precede the outline
                        // views. With 10 and 10, the first placed word uses child 100 and the next
                        // 101.
                        int childIndex = placedIndex + (rowHolder.element * columnHolder.element);
                        if (childIndex < 0) {
                            throw new IndexOutOfBoundsException("Sequence doesn't contain element at index " + childIndex + '.');
                        }
                        t0_2 children = new t0_2(gridLayer, 0);
                        int position = 0;
                        // Walks the items t0_2 yields for gridLayer, counting positions until it
                        // reaches childIndex. The labelled continue then moves to the next
                        // placement, and running out of items falls through to the exception
                        // below.
                        while (children.hasNext()) {
                            Object next = children.next();
                            int nextPosition = position + 1;
                            if (childIndex == position) {
                                View view = (View) next;
                                int cellSize = (int) sizeHolder.element;
                                e_2.e("direction", direction);
                                e_2.e("word", word);
                                // Geometry is in multiples of the cell size: padding is 0.3 cell
                                // and inset half that. With cellSize 50, inset is 7.5 and a bar is
                                // 35 thick, and a word at column 2, row 3 gets margins (int) 107.5
                                // = 107 and 157.5 = 157.
                                double cell = (double) cellSize;
                                double padding = 0.3d * cell;
                                double inset = padding / 2.0d;
                                // The view becomes visible even when the direction matches none of
                                // the four cases below, and then it keeps its previous size,
                                // position and rotation.
                                view.setVisibility(0);
                                String string = mainActivity.getPreferences().getString(MainActivity.defaultLocaleLanguageKey, "");
                                e_2.b(string);
                                // For languages isIndicLanguage accepts, countLetters supplies the
                                // count instead of word.length(), which counts UTF-16 chars.
                                int letterCount = ParcelAndViewUtils.isIndicLanguage(string) ? MainActivity.countLetters(word) : word.length();
                                // A one-character string's hashCode equals its char code, so '-'
                                // is 45, '/' 47, '\\' 92 and '|' 124. equals() then confirms the
                                // exact string, and any other string with the same hash leaves
                                // without styling.
                                switch (direction.hashCode()) {
                                    case 45:
                                        if (!direction.equals("-")) {
                                            break;
                                        } else {
                                            // Thickness of 0.7 cell plus an inset of 0.15 cell on
                                            // each side centres the bar across its row. The length
                                            // spans letterCount cells less an end allowance of
                                            // pxToDp(2) insets.
                                            double thickness = cell * 0.7d;
                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (letterCount * cellSize - MainActivity.pxToDp(2) * inset), (int) thickness);
                                            layoutParams.leftMargin = (int) ((((double) column) * cell) + inset);
                                            layoutParams.topMargin = (int) ((((double) row) * cell) + inset);
                                            view.setLayoutParams(layoutParams);
                                            GradientDrawable gradientDrawable = new GradientDrawable();
                                            gradientDrawable.setCornerRadius((float) (thickness / 2.0d));
                                            gradientDrawable.setStroke(MainActivity.dpToPx(3), -16777216);
                                            view.setBackground(gradientDrawable);
                                            // Rotation is set explicitly to 0, so a rotation left
                                            // on this view by an earlier diagonal layout does not
                                            // carry over.
                                            view.setRotation(0.0f);
                                            break;
                                        }
                                    case 47:
                                        if (!direction.equals("/")) {
                                            break;
                                        } else {
                                            double thickness = cell * 0.7d;
                                            // Diagonal length scales letterCount cells by 1.414,
                                            // about √2, the diagonal of a square cell. For
                                            // example, 5 letters at 50 px give 353.5 px before the
                                            // end allowance is subtracted.
                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (letterCount * cellSize * 1.414d - MainActivity.pxToDp(3) * inset * 1.56d), (int) thickness);
                                            layoutParams.leftMargin = (int) ((((double) column) * cell) + inset);
                                            layoutParams.topMargin = (int) ((((double) row) * cell) + inset);
                                            view.setLayoutParams(layoutParams);
                                            // Positive View rotation turns clockwise, so 135°
                                            // points the bar down and to the left from its start
                                            // cell, matching '/'.
                                            view.setRotation(135.0f);
                                            float radius = (float) (thickness / 2.0d);
                                            // The pivot (radius, radius) sits 0.15 + 0.35 = 0.5
                                            // cell from the bar's top-left corner, the centre of
                                            // the start cell, so the bar swings around that cell.
                                            view.setPivotX(radius);
                                            view.setPivotY(radius);
                                            GradientDrawable gradientDrawable = new GradientDrawable();
                                            gradientDrawable.setCornerRadius(radius);
                                            gradientDrawable.setStroke(MainActivity.dpToPx(3), -16777216);
                                            view.setBackground(gradientDrawable);
                                            break;
                                        }
                                    case 92:
                                        if (!direction.equals("\\")) {
                                            break;
                                        } else {
                                            double thickness = cell * 0.7d;
                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (letterCount * cellSize * 1.414d - MainActivity.pxToDp(3) * inset * 1.56d), (int) thickness);
                                            layoutParams.leftMargin = (int) ((((double) column) * cell) + inset);
                                            layoutParams.topMargin = (int) ((((double) row) * cell) + inset);
                                            view.setLayoutParams(layoutParams);
                                            // 45° clockwise points the bar down and to the right,
                                            // matching '\\'; the pivot again keeps the start cell
                                            // fixed.
                                            view.setRotation(45.0f);
                                            float radius = (float) (thickness / 2.0d);
                                            view.setPivotX(radius);
                                            view.setPivotY(radius);
                                            GradientDrawable gradientDrawable = new GradientDrawable();
                                            gradientDrawable.setCornerRadius(radius);
                                            gradientDrawable.setStroke(MainActivity.dpToPx(3), -16777216);
                                            view.setBackground(gradientDrawable);
                                            break;
                                        }
                                    case 124:
                                        if (!direction.equals("|")) {
                                            break;
                                        } else {
                                            double thickness = cell * 0.7d;
                                            // Vertical words swap the width and height of the
                                            // horizontal case: the width is the thickness and the
                                            // height spans the letters.
                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) thickness, (int) (letterCount * cellSize - MainActivity.pxToDp(2) * inset));
                                            layoutParams.leftMargin = (int) ((((double) column) * cell) + inset);
                                            layoutParams.topMargin = (int) ((((double) row) * cell) + inset);
                                            view.setLayoutParams(layoutParams);
                                            GradientDrawable gradientDrawable = new GradientDrawable();
                                            gradientDrawable.setCornerRadius((float) (thickness / 2.0d));
                                            gradientDrawable.setStroke(MainActivity.dpToPx(3), -16777216);
                                            view.setBackground(gradientDrawable);
                                            view.setRotation(0.0f);
                                            break;
                                        }
                                }
                                placedIndex++;
                                continue words;
                            }
                            position = nextPosition;
                        }
                        // Reached when gridLayer has no item at childIndex, for example when there
                        // are more placements than outline views after the grid cells.
                        throw new IndexOutOfBoundsException("Sequence doesn't contain element at index " + childIndex + '.');
                    }
                }
                // Posting to viewFL queues MainActivityRunnable mode 5, which in turn posts mode 6
                // to viewA4. The solution capture and export dialog therefore run from those later
                // messages rather than inside this loop.
                mainActivity.getViewFL().post(new MainActivityRunnable(mainActivity, 5));
                return;
            }
            default: {
                j2.i_2 transportContext = (j2.i_2) row1;
                j2.o_2 callback = (j2.o_2) column1;
                j2.h_2 event = (j2.h_2) wh;
                o2.b_2 scheduler = (o2.b_2) owner;
                scheduler.getClass();
                Logger logger = o2.b_2.f;
                try {
                    // Looks up a backend by the transport context's a field. A null result logs a
                    // warning naming it and returns without scheduling.
                    k2.g_2 backend = scheduler.c.a(transportContext.a);
                    if (backend == null) {
                        String format = String.format("Transport backend '%s' is not registered", transportContext.a);
                        logger.warning(format);
                        new IllegalArgumentException(format);
                        callback.getClass();
                        return;
                    }
                    // The backend's a method produces the event to schedule. It is wrapped in an
                    // o2.a_2 together with the scheduler and context and handed to scheduler.e.
                    j2.h_2 decoratedEvent = ((h2.d_2) backend).a(event);
                    ((q2.i_2) scheduler.e).g(new o2.a_2(scheduler, transportContext, decoratedEvent, 0));
                    callback.getClass();
                    return;
                } catch (Exception exception) {
                    // Any Exception from lookup, decoration or scheduling is logged by message
                    // only, and the run ends normally.
                    logger.warning("Error scheduling event " + exception.getMessage());
                    callback.getClass();
                    return;
                }
            }
        }
    }
}
