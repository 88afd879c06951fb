/*
 * Holds a custom MIME type string for YouTube media.
 */
package dk.alririo.platforms.bmp;

public class MediaCustomMimeTypes {

	public final static String YOUTUBE_MIME_TYPE = "video/youtube";
}
