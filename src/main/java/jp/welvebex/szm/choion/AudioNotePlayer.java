/*
 * Plays prerecorded note clips by pushing the bank's bytes for a note number to a
 * SourceDatalineWorker2, and reports each play or stop to registered listeners as PlayEvents.
 * setAudioBank or start must create the worker before noteOn has any effect. stop closes and drops
 * the worker, and a later start opens a new one from the bank's format.
 */
package jp.welvebex.szm.choion;

import javax.sound.sampled.LineUnavailableException;

public class AudioNotePlayer implements INotePlayer {
    public final static String KEY = "VOICE_NOTE_PLAYER";
    IAudioNoteBank bank;
    SourceDatalineWorker2 lineWorker;

    /**
     * Fixed slots where null marks a free place; removal nulls a slot instead of shrinking the
     * array.
     */
    IPlayerListener[] listeners = new IPlayerListener[1];
    public void clear() {
        if (lineWorker != null) lineWorker.clear();
    }
    public void noteOn(int number) {
        if (lineWorker == null)return;
        byte[] dat = bank.getData(number);
        if (dat != null) {
            lineWorker.push(dat);
            // Clip length in milliseconds: bytes divided by frame size gives frames, and frames
            // divided by sample rate gives seconds. For example, 88200 bytes with 4-byte frames at
            // 44100 Hz gives 500.
            int duration = (int)(dat.length * 1000L / bank.getFormat().getFrameSize() / bank.getFormat().getSampleRate());
            firePlayEvent(new PlayEvent(this,number,duration));
        }else{
            // A note with no clip sends an event carrying a text message instead of a duration.
            firePlayEvent(new PlayEvent(this,number,"音域外です"));
        }
    }

    public void open() {
        
    }

    public void start() {
        if (lineWorker == null && bank.getFormat() != null) {
            try {
                lineWorker = new SourceDatalineWorker2(bank.getFormat());
                lineWorker.start();
            } catch (LineUnavailableException e) {
                // The caller's program takes this as its exception state and is shown unusable.
                throw new IllegalStateException(e);
            }
        }
    }

    public void stop() {
        clear();
        if (lineWorker != null) {
            lineWorker.close();
            lineWorker = null;
        }
        firePlayEvent(new PlayEvent(this,-1));
    }

    public void close() {
    }

    public void setAudioBank(IAudioNoteBank newBank) throws LineUnavailableException {
        if (bank != null) {
            stop();
        }
        bank = newBank;
        if (newBank != null) {
            lineWorker = new SourceDatalineWorker2(bank.getFormat()) {
                @Override
                protected void onStartWait() {
                    // Fires the same number -1 event as stop, so listeners see playback end
                    // whenever the worker's onStartWait hook runs.
                    firePlayEvent(new PlayEvent(AudioNotePlayer.this, -1));
                }
            };
            lineWorker.start();
        }
    }
    private void firePlayEvent(PlayEvent e){
        // Reading the field once keeps this loop on one array, even if addEventListener swaps in a
        // larger one meanwhile.
        IPlayerListener[] listeners = this.listeners;
        for(int i=0;i < listeners.length; i++){
            if(listeners[i] != null){
                listeners[i].onEvent(e);
            }
        }
    }
    public void addEventListener(IPlayerListener listener){
        for(int i=0;i < listeners.length; i++){
            if(listeners[i] == null){
                listeners[i] = listener;
                return;
            }
        }
        // With no free slot the array grows by two, which leaves one spare slot for the next
        // listener.
        IPlayerListener[] newList = new IPlayerListener[listeners.length + 2];
        System.arraycopy(listeners, 0, newList, 0, listeners.length);
        newList[listeners.length] = listener;
        listeners = newList;
    }
    public void removeEventListener(IPlayerListener listener){
        for(int i=0;i < listeners.length; i++){
            if(listeners[i] == listener){
                listeners[i] = null;
                return;
            }
        }
        
    }
}
