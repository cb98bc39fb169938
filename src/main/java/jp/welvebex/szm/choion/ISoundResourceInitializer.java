/*
 * Sets up sound resources from a property map using the player context.
 */
package jp.welvebex.szm.choion;

import java.util.Map;

/**
 * SoundClipRegistryにサウンドリソースファイルを登録したり音色ファイルを登録するクラスを実装しましょう。
 */
public interface ISoundResourceInitializer {
	void init(Map<String,Object> map,INotePlayerContext c);
}
