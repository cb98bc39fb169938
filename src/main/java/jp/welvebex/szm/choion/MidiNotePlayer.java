/*
 * Plays one note at a time on a MIDI receiver. noteOn first silences the previous note, then sends
 * NOTE_ON and schedules a timer task that sends NOTE_OFF after timeout milliseconds. lastNote and
 * offTimerTask are shared state, guarded by the object's monitor in noteOn, clear and the timer
 * task. Listeners get a PlayEvent with the note on each noteOn, and one with -1 when the timeout
 * ends a note. close nulls the receiver and timer, so it must come last.
 */
package jp.welvebex.szm.choion;

import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Midi機器に接続されたMidiNotePlayer
 * 
 * 
 */
public class MidiNotePlayer implements INotePlayer {
	public static final String KEY = "MIDI_NOTE_PLAYER";
	private Receiver receiver;
	private Timer timer;
	/**
	 * Velocities for NOTE_ON and NOTE_OFF, and how many milliseconds a note sounds before the
	 * timer turns it off.
	 */
	int onVelocity=96;
	int offVelocity=96;
	int timeout=1500;
	int program;
	int channel;
	 /**
	  * Note currently sounding, or -1 when none; doClear uses it to address the NOTE_OFF.
	  */
	 int lastNote=-1;
	 TimerTask offTimerTask;
	 boolean isActive;
	/**
	 * Listener slots. Removal nulls a slot instead of shrinking the array, and firePlayEvent skips
	 * null slots.
	 */
	private IPlayerListener[] listeners = new IPlayerListener[1];
	
	
	
	MidiNotePlayer(Receiver receiver, Timer timer, int program) {
		this.receiver = receiver;
		this.timer = timer;
		this.program = program;
	}
	
	public MidiNotePlayer() throws MidiUnavailableException  {
		this(MidiSystem.getReceiver(),new Timer(),0);
	}

	public void open() {
	}

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.INotePlayer#start()
	 */
	public void start() {
		ShortMessage mes = new ShortMessage();
		try {
			mes.setMessage(ShortMessage.PROGRAM_CHANGE, program, channel);
			receiver.send(mes, -1);
			isActive=true;
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
			isActive=false;
		}
	}

	public void stop() {
		clear();
		isActive=false;
	}

	public void close() {
		receiver.close();
		receiver=null;
		timer.cancel();
		timer=null;
	}
	
	/* (非 Javadoc)
	 * 
	 * @see jp.welvebex.szm.choion.INotePlayer#noteOn(int)
	 */
	public synchronized void noteOn(final int number) {
		// Stops the previous note first, so at most one note sounds and at most one off task is
		// pending.
		clear();
		// timeout後に自動で消音する
		offTimerTask=new TimerTask(){
			public void run() {
				// This runs on the Timer thread, so listeners get the timeout event there. A task
				// that clear has already taken off leaves the NOTE_OFF to clear.
				synchronized (MidiNotePlayer.this) {
					if (offTimerTask != this) return;
					doClear();
					firePlayEvent(new PlayEvent(MidiNotePlayer.this,-1));
				}
			}
		};
		lastNote=number;
		// lastNote is set before scheduling so the task's doClear turns off this note. noteOn
		// holds the monitor, so the task can't run its body until NOTE_ON has been sent.
		timer.schedule(offTimerTask,timeout);
		
		try {
			//発音！
			ShortMessage sm =new ShortMessage();
			 sm.setMessage(ShortMessage.NOTE_ON, channel, number,
			 onVelocity);
			receiver.send(sm,-1L);
			firePlayEvent(new PlayEvent(this, number,timeout));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void doClear() {
		if(lastNote>=0){//なんか有効
			//消音
			try {
				ShortMessage sm=new ShortMessage();
				sm.setMessage(ShortMessage.NOTE_OFF,channel,lastNote,offVelocity);
				receiver.send(sm,0L);
				
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
			
		}
		// Reset even when no note was on, so a second call sends nothing.
		lastNote=-1;
		offTimerTask=null;
	}

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.INotePlayer#clear()
	 */
	public synchronized void clear() {
		if(offTimerTask!=null){
			// A task that has started but not yet cleared finds itself replaced and skips its
			// NOTE_OFF, so it is sent here whatever cancel returns.
			offTimerTask.cancel();
			doClear();
		}
	}
	
	public void setProgram(int newProgram) {
		try {
			sendProgramChange(newProgram);
			this.program=newProgram;
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	
	private void sendProgramChange(int program) throws InvalidMidiDataException {
		ShortMessage mes=new ShortMessage();
		mes.setMessage(ShortMessage.PROGRAM_CHANGE,program,channel);
		receiver.send(mes,-1L);
	}

	private void firePlayEvent(PlayEvent e){
		IPlayerListener[] listeners = this.listeners;
		for (int i = 0; i < listeners.length; i++) {
			if(listeners[i]!=null)
				listeners[i].onEvent(e);
		}
	}

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.INotePlayer#addEventListener(jp.welvebex.szm.choion.IPlayerListener)
	 */
	public void addEventListener(IPlayerListener l) {
		for (int i = 0; i < listeners.length; i++) {
			if(listeners[i]==null){
				listeners[i]=l;
				return;
			}
		}
		// When every slot is taken the array grows by two, so starting from one slot it holds 1,
		// then 3, then 5 listeners.
		IPlayerListener[] newList=new IPlayerListener[listeners.length+2];
		System.arraycopy(listeners, 0, newList, 0, listeners.length);
		newList[listeners.length]=l;
		listeners=newList;
	}

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.INotePlayer#removeEventListener(jp.welvebex.szm.choion.IPlayerListener)
	 */
	public void removeEventListener(IPlayerListener l) {
		// Removes only the first slot holding this exact instance; a listener that was never added
		// is ignored.
		for (int i = 0; i < listeners.length; i++) {
			if(listeners[i]==l){
				listeners[i]=null;
				return;
			}
		}
	}
}
