/*
 * Places absolute note numbers on a seven-degree scale built on a home note. The home number's
 * pitch class becomes keyMod, and each Rec stores rank, semitone within the octave, degree index
 * and semitones above that degree. setScale builds the reverse tables rev and rev_mod that
 * Rec.recalc reads. Recs for 1 to 127 are cached and recomputed in place when the home note or
 * scale changes, after which listeners get a property change. A static major model on 60 serves
 * the piano helpers.
 */
package jp.welvebex.szm.choion;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ScaleModel {
    public static final String PROPERTY_SCALE = "PROPERTY_SCALE";
    public static final String PROPERTY_HOME_NUMBER = "HOME_NOTE_NUMBER";

    /**
     * Semitone offsets of the seven degrees from the tonic; index 0 stays 0.
     */
    static int[] SCALE_MAJOR;
    static int[] SCALE_MINOR;
    static {
        SCALE_MAJOR = new int[7];
        SCALE_MAJOR[1] = 2;
        SCALE_MAJOR[2] = 4;
        SCALE_MAJOR[3] = 5;
        SCALE_MAJOR[4] = 7;
        SCALE_MAJOR[5] = 9;
        SCALE_MAJOR[6] = 11;
    }
    static {
        SCALE_MINOR = new int[7];
        SCALE_MINOR[1] = 2;
        SCALE_MINOR[2] = 3;
        SCALE_MINOR[3] = 5;
        SCALE_MINOR[4] = 7;
        SCALE_MINOR[5] = 8;
        SCALE_MINOR[6] = 10;
    }
    public static Object S_MAJOR = SCALE_MAJOR;

    private int keyMod;
    private int homeRank;
    private int homeNumber;
    private static ScaleModel PIANO;
    static {
        PIANO = new ScaleModel();
    }

    public static Rec getPianoRec(int absNumber) {
        return PIANO.getRec(absNumber);
    }

    /**
     * Normalizes index into 0 to 6, carrying whole octaves into rank: rank 5, index -1 becomes
     * rank 4, index 6, so 48 + 11 + adjust.
     */
    public static int  getPianoR7toAbsmidi(int rank, int index, int adjust) {
        rank += index/7;
        index = index%7;
        if (index < 0) {
            index += 7;
            rank -= 1;
        }
        return (rank)*12 + SCALE_MAJOR[index] + adjust;
    }

    public class Rec {
        public final int absNumber;
        public int rank;
        public int r12mod;
        public int r7Index;
        public int r7Adjust;

        Rec(int v) {
            this.absNumber = v;
            recalc();
        }

        /**
         * Floor division around keyMod; with keyMod 2, 64 gives rank 5, r12mod 2, degree 1, adjust
         * 0.
         */
        void recalc() {
            rank = (absNumber- keyMod)/12;
            r12mod = (absNumber-keyMod)%12;
            if (r12mod < 0) {
                rank -= 1;
                r12mod += 12;
            }

            r7Index = rev[r12mod];
            r7Adjust = rev_mod[r12mod];
        }
    }

    private Rec recs[] = new Rec[128];

    public ScaleModel() {
        this(SCALE_MAJOR, 60);
    }

    public ScaleModel(int[] scale, int home) {
        // Home first: no Rec exists yet, so its recalc is a no-op, and setScale then fills the
        // tables.
        setHomeNumber(home);
        setScale(scale);
    }

    public int getHomeNumber() {
        return homeNumber;
    }

    public int getKeyMod() {
        return keyMod;
    }

    public void setHomeNumber(int absNumber) {
        if (this.homeNumber == absNumber)
            return;

        int old = this.homeNumber;

        this.homeNumber = absNumber;
        this.homeRank = absNumber/12;
        this.keyMod = absNumber%12;
        if (this.keyMod < 0) {
            this.homeRank -= 1;
            this.keyMod += 12;
        }
        // Recs update before the event fires, so listeners see the new values.
        recalc();
        this.support.firePropertyChange(PROPERTY_HOME_NUMBER, old, absNumber);
    }

    public Rec getRec(int number) {
        // Numbers outside 1 to 127 get a fresh Rec on each call, and later changes do not update
        // it.
        if (number > 0 && number < 128) {
            if (recs[number] == null)
                recs[number] = new Rec(number);
            return recs[number];
        } else {
            return new Rec(number);
        }
    }

    private void recalc() {
        for (int i=0; i<recs.length; i++) {
            if (recs[i]!=null) {
                recs[i].recalc();
            }
        }
    }

    private void setScale(int scale[]) {
        // Compared by reference, so a new array with equal contents is rebuilt.
        if (scale == this.scale)
            return;

        int old[] = this.scale;
        this.scale = scale;
        this.rev = new int[12];
        this.rev_mod = new int[12];
        // For major, rev becomes 0,0,1,1,2,3,3,4,4,5,5,6 and rev_mod 0,1,0,1,0,0,1,0,1,0,1,0; the
        // first entry must be 0, and entries must not descend or exceed 11.
        int m=0;
        int idx=0;
        if (scale[0] != 0)
            throw new RuntimeException();
        rev[idx] = 0;
        rev_mod[idx] = 0;
        m = 1;
        idx++;
        for (int i=1; i<scale.length; i++) {
            int s = scale[i];
            if (s < scale[i-1])
                throw new RuntimeException();
            if (s > 11)
                throw new RuntimeException();

            while (idx < s) {
                rev[idx] = i-1;
                rev_mod[idx] = m;
                m++;
                idx++;
            }

            rev[idx] = i;
            rev_mod[idx] = 0;
            m=1;
            idx++;
        }
        // Semitones above the last degree stay on it: minor 11 gives degree 6, adjust 1.
        while (idx < 12) {
            rev[idx] = scale.length -1;
            rev_mod[idx] = m;
            m++;
            idx++;
        }
        recalc();
        this.support.firePropertyChange(PROPERTY_SCALE, old, scale);
    }

    /**
     * Prints rev, rev_mod and scale of the default model.
     */
    public static void main0(String[] args) {
        ScaleModel model = new ScaleModel();
        int[] values = model.rev;
        for (int i=0; i<values.length; i++) {
            System.out.print(values[i] + ",");
        }
        System.out.println();
        values = model.rev_mod;
        for (int i=0; i<values.length; i++) {
            System.out.print(values[i] + ",");
        }
        System.out.println();
        values = model.scale;
        for (int i=0; i<values.length; i++) {
            System.out.print(values[i] + ",");
        }
        System.out.println();
    }

    private int[] scale;
    private int[] rev;
    private int[] rev_mod;

    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
