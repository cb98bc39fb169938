/*
 * Base for sound programs that play clips through the context's AudioNotePlayer. activate finds
 * that player and has the subclass build a note bank from the registry named by the "soundbank"
 * property. It then installs the bank and tells the context to activate the player. The first
 * failure is kept as a SoundUnavailableException, and later activations are skipped.
 */
package jp.welvebex.szm.choion;

import java.util.Map;

import javax.sound.sampled.LineUnavailableException;

/**
 * 音源に音声クリップを適応した基本音色プログラムです。
 * <p>
 * サウンドリソースの生成は
 * {@link jp.welvebex.szm.choion.ResourceSoundClipRegistry}
 * が行います。
 */
public abstract class NoteClipSoundProgram implements ISoundProgram {

	Map<String,Object> properties;
	INotePlayerContext context;
	SoundUnavailableException firstException;
	
	public NoteClipSoundProgram(INotePlayerContext c,Map<String,Object> properties){
		context=c;
		this.properties=properties;
	}
	

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.ISoundProgram#getProperty(java.lang.String)
	 */
	public String getProperty(String key) {
		Object value=properties.get(key);
		if(value instanceof String)
			return (String)value;
		return null;
	}

	public void activate() {
		if(firstException==null) // 有効のものだけ
		try{
			AudioNotePlayer anp = getPlayer();
			restoreAudioBank();
			context.activateNotePlayer(anp);
		}catch(Exception e){
			setFirstException(e);
		}
	}
	
	private void setFirstException(Exception e) {
		if(e instanceof SoundUnavailableException){
			firstException=(SoundUnavailableException)e;
			return;
		}
		// Unwraps to the deepest Exception cause before wrapping, so the stored error names the
		// root failure rather than an outer wrapper.
		while(e.getCause() instanceof Exception){
			e=(Exception)e.getCause();
		}
		this.firstException = new SoundUnavailableException(e);
	}

	public Exception getExceptionState(){
		return firstException;
	}

	/**
	 * @throws LineUnavailableException
	 * @throws SoundUnavailableException
	 */
	protected void restoreAudioBank()
			throws LineUnavailableException, SoundUnavailableException {
		// Builds a fresh bank from the current registry on each call; subclasses call it again
		// when something that shapes the bank changes.
		getPlayer().setAudioBank(createNoteBank(getRegistry()));
	}


	public void deactivate() {
		
	}

	/* (非 Javadoc)
	 * @see jp.welvebex.szm.choion.ISoundProgram#getID()
	 */
	public String getID() {
		return (String)properties.get("id");
	}

	/**
	 * @see jp.welvebex.szm.choion.ISoundProgram#getLabel()
	 *
	 */
	public String getLabel() {
		// Falls back to the id when no label property is a String.
		String label = getProperty("label");
		return label!=null?label:getID();
	}


	protected abstract IAudioNoteBank createNoteBank(ResourceSoundClipRegistry ref);
	
	/**
	 * @throws SoundUnavailableException
	 */
	protected ResourceSoundClipRegistry getRegistry() throws SoundUnavailableException{
		String id = getProperty("soundbank");
		ResourceSoundClipRegistry reg = context.getSoundClipRegistry(id);
		if(reg == null)
			throw new SoundUnavailableException(
					"can't find soundclip registry : "+ id);
		// A registry that failed to load passes its own recorded error up instead of being used.
		if(reg.getExceptionState()!=null)
			throw reg.getExceptionState();
		return reg;
	}
	/**
	 * @throws SoundUnavailableException
	 */
	protected AudioNotePlayer getPlayer() throws SoundUnavailableException {
		INotePlayer np = context.getNotePlayer(AudioNotePlayer.KEY);
		// Only an AudioNotePlayer can take a note bank; a missing or different player under that
		// key is an error.
		if(np instanceof AudioNotePlayer)
		return (AudioNotePlayer)np;
		throw new SoundUnavailableException(
				"can't find available player : VOICE_NOTE_PLAYER");
	}
}
