/*
 * Stand-in for an audio device (sound card). This machine has none, so Java Sound would list no
 * mixer; this provider, registered in META-INF/services, lists one: StubMixer.
 */
package audiostub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {
	private static final StubMixer MIXER = new StubMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StubMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == StubMixer.INFO)
			return MIXER;
		throw new IllegalArgumentException("unknown mixer: " + info);
	}
}
