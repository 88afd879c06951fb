/*
 * Callback taking the chosen item as an untyped Object, leaving casting to implementers.
 */
package dk.alririo.platforms.bmp.dialogs;

public interface OnDialogListItemSelectedListener{
	void onSelectItem(Object item);
}
