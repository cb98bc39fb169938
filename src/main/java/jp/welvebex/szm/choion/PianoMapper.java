/*
 * Maps a keyboard row and index to a MIDI note by counting C-major degrees from one of two anchor
 * notes: rows 0 and 1 use the Q anchor, rows 2 and 3 the Z anchor, and rows 0 and 2 start one
 * degree lower and add a semitone.
 */
package jp.welvebex.szm.choion;

import jp.welvebex.szm.utils.RequestHandler;

public class PianoMapper implements RequestHandler<NoteOnRequest>{
    private ScaleModel.Rec qrec;
    private ScaleModel.Rec zrec;
    public PianoMapper() {
        setZ(71);
        setQ(59);
    }

    public void handleRequest(NoteOnRequest req) {
        if (req.pos_line < 0) {
            // space key: test play
            if (req.inKeyCode == 32)
                req.midiNoteNumber = -1;
            return;
        }
        // -3 survives for rows above 3, and the range check below turns it into -2.
        int n = -3;
        switch (req.pos_line) {
            case 0:{
                // Example: Q anchor 59 has rank 4, degree 6; index 0 gives degree 5, so 48 + 9 + 1
                // = 58.
                int r7i = qrec.r7Index -1 + req.pos_index;
                n = ScaleModel.getPianoR7toAbsmidi(qrec.rank, r7i, 1);
                break;
            }
            case 1: {
                int r7i = qrec.r7Index + req.pos_index;
                n = ScaleModel.getPianoR7toAbsmidi(qrec.rank, r7i, 0);
                break;
            }
            case 2: {
                int r7i = zrec.r7Index -1 + req.pos_index;
                n = ScaleModel.getPianoR7toAbsmidi(zrec.rank, r7i, 1);
                break;
            }
            case 3: {
                int r7i = zrec.r7Index + req.pos_index;
                n = ScaleModel.getPianoR7toAbsmidi(zrec.rank, r7i, 0);
                break;
            }
        }
        if (n > 0 && n < 128)
            req.midiNoteNumber = n;
        else
            req.midiNoteNumber = -2;
    }

    public int getZ() {
        return zrec.absNumber;
    }

    public void setZ(int number) {
        // Values outside 1 to 119 are ignored and the earlier anchor stays.
        if (number <= 0 || number >=120)
            return;
        this.zrec = ScaleModel.getPianoRec(number);
    }

    public int getQ() {
        return qrec.absNumber;
    }

    public void setQ(int number) {
        if (number <= 0 || number >=120)
            return;
        this.qrec = ScaleModel.getPianoRec(number);
    }
}
