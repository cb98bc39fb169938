/*
 * Supplies a text label for a note widget passed as a plain object.
 */
package jp.welvebex.szm.choion.swt;

public interface INoteLabelProvider {
	String getLabel(Object noteWidget);

}
