package jp.welvebex.szm.choion;

/**
 * 基本のリソース。画面はすべて日本語なので、gm_jaと同じ文字列を返す。
 */
public class gm extends gm_ja {
}
