/*
 * Plays a note list relative to a home number by sending one note now and scheduling the rest on a
 * Timer, one task per note; rNotes must not be empty.
 */
package jp.welvebex.szm.choion;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleSequence {
    public static void play(final int homeNumber, final int[] rNotes, final int[] durations, final int index, final Timer timer, final IPlayModel model) {
        model.noteOn(homeNumber+rNotes[index]);
        // Each gap is that note's duration, or 250 ms without durations; only with durations is a
        // final noteOn(-1) scheduled after the last note.
        if (index+1 < rNotes.length) {
            timer.schedule(new TimerTask() {
                public void run() {
                    SimpleSequence.play(homeNumber, rNotes, durations, index+1, timer, model);
                }
            },
            durations == null ? 250 : durations[index]);
        } else { //end
            if (durations != null) {
                timer.schedule(new TimerTask() {
                    public void run() {
                        model.noteOn(-1);
                    }
                },
                durations[index]);
            }
        }
    }

}
