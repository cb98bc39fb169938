/*
 * Keeps one record per MIDI note number 0 to 127 with a key-on flag and the note's place in C
 * major. Each place is given both as octave and semitone and as octave, scale degree and
 * raised-semitone count. A separate record holds a home note. The static Maj12to7 tables supply
 * the degree lookup, and the inner Scale type builds the same kind of reverse tables from any
 * seven-entry semitone list.
 */
package jp.welvebex.szm.choion;

import org.eclipse.swt.widgets.Composite;

public class NoteModel {
    class Scale {
        int r7toR12[];
        int r12toR7[];
        int r12toR7_Adj[];
        /**
         * sevenTo12 must ascend within 0 to 11; each semitone gets the degree at or below it and
         * its distance from that degree, e.g. major semitone 1 gives degree 0, adjust 1.
         */
        Scale(int[] sevenTo12) {
            r7toR12 = sevenTo12;
            this.r12toR7 = new int[12];
            this.r12toR7_Adj = new int[12];
            int m=0;
            for (int s=1; s<7; s++) {
                int adj=0;
                while(m<sevenTo12[s]) {
                    r12toR7[m] = s-1;
                    r12toR7_Adj[m] = adj;
                    m++;
                    adj++;
                }
            }
            int adj=0;
            while(m<12) {
                r12toR7[m] = 6;
                r12toR7_Adj[m] = adj;
                m++;
                adj++;
            }
        }
    }

    class NoteRec {
        int number;
        boolean isKeyOn;
        int[] cMajR12; //0 : level 1: mod
        int[] cMajR7;//0 : level 1: mod 2: adjust
        NoteRec(int number) {
            this.number = number;
            // Example: 61 gives {5, 1} here and {5, 0, 1} below.
            this.cMajR12 = new int[]{number/12, number %12};
            this.cMajR7 = new int[]{number/12, Maj12to7[cMajR12[1]], Maj12to7_Adjust[cMajR12[1]]};
        }
    }

    NoteRec recs[] = new NoteRec[128];
    NoteRec homeNumber = new NoteRec(60);

    protected NoteModel(Composite parent) {
        for (int n = 0; n < recs.length; n++)
            recs[n] = new NoteRec(n);
    }

    public void setKeyOn(int midiNote, boolean isOn) {
        this.recs[midiNote].isKeyOn = isOn;
    }

    public boolean isKeyOn(int midiNote) {
        return this.recs[midiNote].isKeyOn;
    }

    public void setHomeNumber(int number) {
        if (this.homeNumber.number == number)
            return;
        this.homeNumber = new NoteRec(number);
    }


    static int[] Maj12to7;
    static {
        Maj12to7 = new int[12];
        Maj12to7[2] = 1;
        Maj12to7[3] = 1;
        Maj12to7[4] = 2;
        Maj12to7[5] = 3;
        Maj12to7[6] = 3;
        Maj12to7[7] = 4;
        Maj12to7[8] = 4;
        Maj12to7[9] = 5;
        Maj12to7[10] = 5;
        Maj12to7[11] = 6;
    }

    static int[] Maj12to7_Adjust;
    static {
        Maj12to7_Adjust = new int[12];
        Maj12to7_Adjust[1] = 1;
        Maj12to7_Adjust[3] = 1;
        Maj12to7_Adjust[6] = 1;
        Maj12to7_Adjust[8] = 1;
        Maj12to7_Adjust[10] = 1;
    }

}
