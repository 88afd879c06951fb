/*
 * Holds static byte type codes, 0 for media and 1 for item.
 */
package dk.alririo.platforms.bmp.providers;

public class ProvidersUtils {
	public static final byte TYPE_MEDIA = 0;
	
	public static final byte TYPE_ITEM = 1;	
}
