/*
 * Interface constants giving byte type codes: media is 0, item is 1.
 */
package dk.alririo.platforms.bmp.providers;

public interface BmpContentProvider {
	public static final byte TYPE_MEDIA = 0;
	public static final byte TYPE_ITEM = 1;	
}
