/*
 * Fills a 128-note bank with solfège clips named "note.<n>.<syllable>". Each note's syllable comes
 * from its semitone distance to the home note. The program listens to the context while active, so
 * a home-number change rebuilds the bank. Lalala reuses the same build but picks "la" for every
 * note, and Doremi7Configurer registers the clip names that both of them read.
 */
package jp.welvebex.szm.choion;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import jp.welvebex.szm.utils.GetterSupport;

/**
 * 
 * doremiで7音表記の音源。
 * <p>
 * 主音(HOME_NOTE_NUMBER)からの半音差で、各ノートに鳴らす階名を決める。
 * @see Doremi1
 */
class Doremi7 extends NoteClipSoundProgram implements PropertyChangeListener {
	static final String[] doremi="do re mi fa so la si".split(" ");
	/** 主音からの半音差(0-11)からdoremiのインデックスへの対応 */
	int[] modToDoremiIdx = {
		0,
		0,
		1,
		1,
		2,
		3,
		3,
		4,
		4,
		5,
		5,
		6
	};
	public Doremi7(INotePlayerContext context, Map<String, Object> properties) {
		super(context, properties);
	}
	
	@Override
	public void activate() {
		super.activate();
		context.addPropertyChangeListener(this);
	}
	@Override
	public void deactivate() {
		context.removePropertyChangeListener(this);
		super.deactivate();
	}
	
	protected IAudioNoteBank createNoteBank(ResourceSoundClipRegistry reg) {
		// Java's % keeps the sign, so a negative home number such as -1 gives -1 here, and the
		// next line lifts it to 11.
		int keyMod = context.getIntProperty(ChoiOn.PROPERTY_HOME_NUMBER)%12;
		if (keyMod<0) keyMod+=12;
		AudioNoteBank bank = new AudioNoteBank();
		bank.setFormat(reg.getFormat());
		for (int n=0; n<128; n++) {
			// Example: a home number of 62 gives keyMod 2, so note 61 gets 59%12 = 11 ("si") and
			// note 63 gets 1 ("do").
			int mod = (n-keyMod)%12;
			if (mod<0) mod+=12;
			bank.setNumberedData(n,getData(reg,n,mod));
		}
		reg.closeInStream();
		return bank;
	}
	
	protected byte[] getData(ResourceSoundClipRegistry reg,int n,int mod) {
		return reg.getClipData("note."+n+"."+doremi[modToDoremiIdx[mod]]);
	}
	
	/* (非 Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (ScaleModel.PROPERTY_HOME_NUMBER.equals(evt.getPropertyName())) {
			try {
				restoreAudioBank();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static class Lalala extends Doremi7 {
		public Lalala(INotePlayerContext context, Map<String, Object> properties) {
			super(context, properties);
		}

		/**
		 * どのノートでも「ら」のクリップを使う。
		 * getDataのみをオーバーライド
		 */
		protected byte[] getData(ResourceSoundClipRegistry reg, int n,int mod) {
			return reg.getClipData("note."+n+"."+"la");
		}
		/**
		 * なにもしない
		 */
		public void propertyChange(PropertyChangeEvent evt) {}
	}
	public static ResourceSoundClipRegistry.Configurer Doremi7Configurer
	 = new ResourceSoundClipRegistry.Configurer() {
		public void configure(ResourceSoundClipRegistry registry,
				String type, final Map property) throws Exception {
			assert "doremi7".equals(type);
			GetterSupport gs = new GetterSupport() {
				protected Object get(String key) {
					return property.get(key);
				}
			};
			// Clips are laid out note by note, seven per note in doremi order, each one step after
			// the last. With origin 0, step 1000 and noteStart 60, note 60's "re" starts at 1000
			// and note 61's "do" at 7000.
			long loc = gs.getLongD("origin",0);
			int step = gs.getInt("step");
			int clipLength = gs.getInt("clipLength");
			int noteStart = gs.getInt("noteStart");
			int noteEnd = gs.getInt("noteEnd");
			boolean trim = gs.getBooleanD("trim",true);
			for(int note=noteStart;note<=noteEnd;note++)
				for (int i=0;i<doremi.length;i++){
					registry.addClip("note."+note+"."+doremi[i],loc,clipLength,trim);
					loc+=step;
				}
			
		}
	};
}
