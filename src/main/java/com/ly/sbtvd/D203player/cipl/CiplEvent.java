package com.ly.sbtvd.D203player.cipl;

import com.soldalio.cipl.CSplitBlob;

/**
 * An SDK event {"", "NAME\targ\targ", extra blob, ...}; blob i is event[i] split with the
 * session's escape character.
 */
public class CiplEvent {
    private final String[] mEvent;
    private final char mEscape;

    public CiplEvent(String[] event, char escape) {
        mEvent = event;
        mEscape = escape;
    }

    /**
     * Cell (0,0) of blob 1.
     */
    public String getEventName() {
        return getBlob(1).getItem(0, 0);
    }

    /**
     * Null past the end of the event.
     */
    public CSplitBlob getBlob(int i) {
        return i < mEvent.length ? new CSplitBlob(mEvent[i], mEscape) : null;
    }
}
