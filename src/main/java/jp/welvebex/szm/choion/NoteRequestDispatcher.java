/*
 * Defines the ordered phase numbers 0 to 8 for NoteOnRequest handling and makes the list handler
 * create each request by wrapping the incoming event object.
 */
package jp.welvebex.szm.choion;

import jp.welvebex.szm.utils.ListRequestHandler;

public class NoteRequestDispatcher extends ListRequestHandler<NoteOnRequest> {
    public static final int PHASE_INIT = 0;
    public static final int PHASE_KEY_TO_POSITION = 1;
    public static final int PHASE_POSITION_TO_VALUE = 2;
    public static final int PHASE_VALUE_TO_NOTE = 3;
    public static final int PHASE_PRE_SEND_TO_PLAYER = 4;
    public static final int PHASE_SEND_TO_PLAYER = 5;
    public static final int PHASE_POST_SEND_TO_PLAYER = 6;
    public static final int PHASE_CALC_LABEL = 7;
    public static final int PHASE_SHOW_LABEL = 8;
    /**
     * Equals PHASE_SHOW_LABEL, so 8 is both the label phase and the highest phase.
     */
    public static final int PHASE_LAST = 8;

    @Override
    protected NoteOnRequest createRequest(Object args) {
        return new NoteOnRequest(args);
    }
}
