/*
 * Maps a keyboard position to a MIDI note by its degree distance from a home position, reading
 * that distance as C-major steps above the home note and raising the result a semitone while shift
 * is held.
 */
package jp.welvebex.szm.choion;

import jp.welvebex.szm.utils.RequestHandler;

public class R7ChoiOnNoteMapper implements RequestHandler<NoteOnRequest>, Constants {
    static final int[] MAJOR7to12;
    static {
        MAJOR7to12 = new int[7];
        MAJOR7to12 [1] = 2;
        MAJOR7to12 [2] = 4;
        MAJOR7to12 [3] = 5;
        MAJOR7to12 [4] = 7;
        MAJOR7to12 [5] = 9;
        MAJOR7to12 [6] = 11;
    }

    private int homeNumber = 60;
    int homePosLine  = 3;
    int homePosIndex  = 4;
    int lineDif = -3;
    boolean isShiftSharp = true;

    public void setHomeNumber(int n) {
        this.homeNumber = n;
    }

    public void setHomePosition(int line, int index) {
        this.homePosLine = line;
        this.homePosIndex = index;
    }

    public void handleRequest(NoteOnRequest req) {
        if (req.pos_line < 0) {
            // space key: test play
            if (req.inKeyCode == 32)
                req.midiNoteNumber = -1;
            return;
        }

        int dif = req.pos_index - this.homePosIndex + (req.pos_line - this.homePosLine) * this.lineDif;
        req.r7Level = dif/7;
        req.r7Mod = dif % 7;
        if (req.r7Mod < 0)  {
            req.r7Mod += 7;
            req.r7Level--;
        }
        int mod = MAJOR7to12[req.r7Mod];
        int n = this.homeNumber + 12 * req.r7Level + mod;

        if (isShiftSharp && req.isShiftkeyDown) {
            n += 1;
        }
        if (n > 0 && n < 128)
            req.midiNoteNumber = n;
        else
            req.midiNoteNumber = -2;
    }

}
