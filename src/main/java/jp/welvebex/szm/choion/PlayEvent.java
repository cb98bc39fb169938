/*
 * Holds one playback notification from an INotePlayer: a note number, an optional duration and
 * message, a type defaulting to TYPE_VOICE_NOTE, and arrays of on and off numbers that the
 * constructors leave unset.
 */
package jp.welvebex.szm.choion;

public class PlayEvent {
    public static int TYPE_VOICE_NOTE = 1;
    public INotePlayer sender;
    public int number;
    public int duration; //msec
    public int type = TYPE_VOICE_NOTE;
    public String message;
    public int[] onNumbers;
    public int[] offNumbers;

    public PlayEvent(INotePlayer sender, int number) {
        this.sender = sender;
        this.number = number;
    }

    public PlayEvent(INotePlayer sender, int number, int duration) {
        this.sender = sender;
        this.number = number;
        this.duration = duration;
    }

    public PlayEvent(INotePlayer sender, int number, String message) {
        this.sender = sender;
        this.number = number;
        this.duration = 0;
        this.message = message;
    }
}
