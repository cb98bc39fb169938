/*
 * Turns note numbers into display text: an absolute letter name with octave, or one of seven
 * strings looked up through GMStrings, chosen by scale degree or by semitone.
 */
package jp.welvebex.szm.choion;

public class NoteUtils {
    private static final String[] Lb_CDF = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

    static int[] r12tor7_index;
    static int[] r12tor7_adjust;
    static {
        r12tor7_index = new int[12];
        r12tor7_index[2] = 1;
        r12tor7_index[3] = 1;
        r12tor7_index[4] = 2;
        r12tor7_index[5] = 3;
        r12tor7_index[6] = 3;
        r12tor7_index[7] = 4;
        r12tor7_index[8] = 4;
        r12tor7_index[9] = 5;
        r12tor7_index[10] = 5;
        r12tor7_index[11] = 6;

        r12tor7_adjust = new int[12];
        r12tor7_adjust[1] = 1;
        r12tor7_adjust[3] = 1;
        r12tor7_adjust[6] = 1;
        r12tor7_adjust[8] = 1;
        r12tor7_adjust[10] = 1;
    }

    public static String midiNoToAbsName(int midiNo) {
        // Floor division keeps negatives right, and the octave is rank minus 2: 60 gives C3, -1
        // gives B-3.
        int rank = midiNo/12;
        int mod = midiNo%12;
        if (mod < 0) {
            mod += 12;
            rank -= 1;
        }
        return Lb_CDF[mod] + String.valueOf(rank-2);
    }

    private static final String[] Lb_DOREMI;
    static {
        Lb_DOREMI = new String[7];
        for (int i=0; i<7; i++) {
            Lb_DOREMI[i] = GMStrings.getString("note.doremi." +i);
        }
    }

    public static String doremi7(int r7mod) {
        // Any int is accepted; -1 wraps to degree 6.
        r7mod %= 7;
        if (r7mod < 0)
            r7mod += 7;
        return Lb_DOREMI[r7mod];
    }

    public static String doremi12(int r12MajorMod) {
        r12MajorMod %= 12;
        if (r12MajorMod < 0)
            r12MajorMod += 12;
        // Semitones between degrees take the lower degree plus "#", e.g. 6 gives degree 3 with
        // "#".
        final int r7mod = r12tor7_index[r12MajorMod];
        return Lb_DOREMI[r7mod] + (r12tor7_adjust[r12MajorMod]==0 ? "" : "#");
    }
}
