package jp.welvebex.szm.choion;

/**
 * 共通の定数。いまは何も持たない。
 */
public interface Constants {
}
