/*
 * Drops touch events that fall inside skip intervals given as a list of Start and End markers. The
 * constructor changes the list in place: each run of one marker type shrinks to a single marker,
 * and Start/End pairs with equal timestamps are removed. transform then returns null for a touch
 * more than 50 ms inside an interval, including an open interval before a leading End or after a
 * trailing Start, and returns every other touch unchanged.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.util.List;

public class SkipFrameTouchFilter implements ValueProcessor<TouchEvent> {
    /**
     * Also changed by the constructor, so the caller's list is normalized as well.
     */
    private List<SkipFrameEvent> frames;

    public SkipFrameTouchFilter(List<SkipFrameEvent> frames) {
        this.frames = frames;
        if (frames != null) {
            compactSkipFrames();
            removePairedSkips();
        }
    }

    /**
     * A run of Starts keeps its first marker and a run of Ends keeps its last, so each interval
     * runs from its earliest Start to its latest End. Example: [S@10, S@20, E@30, E@40] becomes
     * [S@10, E@40]. i is stepped back once per removal so the loop does not skip elements.
     */
    private void compactSkipFrames() {
        SkipFrameEvent.Type previousFrame = null;

        int index = 0;

        for (int i = 0; i < frames.size(); ++i) {
            SkipFrameEvent skip = frames.get(i);
            int extraRemoveCount = 0;
            int framesToRemove = 0;

            if (skip.type != previousFrame && previousFrame != null) {
                // The run just ended spans index to i - 1, so it has i - index - 1 extra markers
                // beyond the one kept.
                extraRemoveCount = i - index - 1;
                framesToRemove = i - 1;
            } else if (i == frames.size() - 1) {
                extraRemoveCount = i - index;
                framesToRemove = i;
            }

            for (int j = 0; j < extraRemoveCount; ++j) {
                if (previousFrame == SkipFrameEvent.Type.Start) {
                    frames.remove(framesToRemove--);
                } else {
                    frames.remove(index);
                }

                --i;
            }

            if (skip.type != previousFrame) {
                index = i;
                previousFrame = skip.type;
            }
        }
    }

    /**
     * Removes zero-length intervals: [S@5, E@5, S@10, E@20] becomes [S@10, E@20]. A pair that is
     * kept is stepped over as a whole.
     */
    private void removePairedSkips() {
        for (int i = 0; i < frames.size(); ++i) {
            if (frames.get(i).type == SkipFrameEvent.Type.Start
                    && i + 1 < frames.size()
                    && frames.get(i + 1).type == SkipFrameEvent.Type.End) {
                if (frames.get(i).timestamp == frames.get(i + 1).timestamp) {
                    frames.remove(i);
                    frames.remove(i);
                    --i;
                } else {
                    ++i;
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public TouchEvent transform(TouchEvent value) {
        // A null or empty list filters nothing, and a null touch is returned as null.
        if (CollectionUtils.isListEmpty(frames) || value == null) {
            return value;
        }

        // Example with [S@1000, E@2000]: a touch at 1040 is kept, one at 1500 is dropped, and one
        // at 1950 is kept, since both bounds are strict.
        for (int i = 0; i < frames.size(); ++i) {
            SkipFrameEvent skip = frames.get(i);
            if (i == 0 && skip.type == SkipFrameEvent.Type.End) {
                if (value.timestamp < skip.timestamp - 50L) {
                    return null;
                }
            } else if (i == frames.size() - 1 && skip.type == SkipFrameEvent.Type.Start) {
                if (value.timestamp > skip.timestamp + 50L) {
                    return null;
                }
            } else if (i + 1 < frames.size() && skip.type == SkipFrameEvent.Type.Start) {
                SkipFrameEvent nextSkipEnd = frames.get(i + 1);
                if (value.timestamp > skip.timestamp + 50L
                    && value.timestamp < nextSkipEnd.timestamp - 50L) {
                    return null;
                }

                // Steps over the End that was just paired with this Start.
                ++i;
            }
        }

        return value;
    }
}
