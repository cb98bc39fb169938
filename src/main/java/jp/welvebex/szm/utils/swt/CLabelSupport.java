/*
 * Shows temporary messages in an SWT CLabel and later restores the look captured at construction.
 * Every setter increments qID, which counts changes. message restores the default, sets text,
 * tooltip and colour, then arms a timer stamped with the current qID. When the shared Timer fires,
 * the clear is posted to the display thread. It runs only if qID has not moved since, so an older
 * timeout never wipes a newer message or change.
 */
package jp.welvebex.szm.utils.swt;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CLabelSupport{

	static class CLabelRec{
		String text = "";
		String toolTip;
		Image icon;
		Color fg;
		Color bg;
		Font font;
	}

	private CLabel label;
	private long qID;
	private final Timer t;
	/**
	 * Snapshot of the label taken by the constructor. restoreDefault returns to it.
	 */
	private CLabelRec def;

	public CLabelSupport(CLabel label, Timer t){
		this.label = label;
		this.t = t;
		def = getRec();
	}

	public long getQID(){
		return this.qID;
	}

	public void message(String message,Color color,long timeout){
		// A null message or a disposed label changes nothing and arms no timer.
		if(message == null || label.isDisposed())return;
		restoreDefault();
		setText(message);
		setToolTip(message);
		setForeGround(color);
		// Example: starting at qID 7, the four calls above leave it at 11. The timer clears the
		// label only if qID is still 11 when it fires.
		if(timeout > 0){
			setClearTimer(timeout);
		}
	}

	public void clearIf(long qid){
		if(qid == this.qID){
			restoreDefault();
		}
	}

	public void clear(){
		restoreDefault();
	}

	private void setClearTimer(final long qid,long timeout){
		// Taken here, on the display thread: once the label is disposed, getDisplay throws, and on
		// the timer thread that would end the shared Timer.
		final Display display = label.getDisplay();
		TimerTask task = new TimerTask(){
			public void run(){
				display.asyncExec(new Runnable(){
					public void run(){
						clearIf(qid);
					}});
			}};
		t.schedule(task, timeout);
	}

	public void setClearTimer(long timeout){
		setClearTimer(this.qID,timeout);
	}

	public void setText(String text){
		qID++;
		this.label.setText(text);
	}

	public void setToolTip(String toolTip){
		qID++;
		this.label.setToolTipText(toolTip);
	}

	public void setBacGround(Color bg){
		qID++;
		this.label.setBackground(bg);
	}

	public void setForeGround(Color fg){
		qID++;
		this.label.setForeground(fg);
	}

	public void restoreDefault(){
		setRec(def);
	}

	/**
	 * setRec bumps qID once for the whole record, so it also cancels pending clears.
	 */
	public void setRec(CLabelRec rec){
		if(label.isDisposed())return;
		qID++;
		label.setText(rec.text);
		label.setToolTipText(rec.toolTip);
		label.setImage(rec.icon);
		label.setForeground(rec.fg);
		label.setBackground(rec.bg);
		label.setFont(rec.font);
	}

	public CLabelRec getRec(){
		CLabelRec rec = new CLabelRec();
		rec.text = this.label.getText();
		rec.toolTip = this.label.getToolTipText();
		rec.icon = this.label.getImage();
		rec.fg = this.label.getForeground();
		rec.bg = this.label.getBackground();
		rec.font = this.label.getFont();
		return rec;
	}
}
