package dk.alririo.platforms.bmp.services;

/**
 * Interface to holds most used constants related to mime types.
 * 
**/
public interface IMediaService
{

	/**
	 * File extensions in lowercase, without a leading dot.
	 */
	public static final String JPEG = "jpeg";
	public static final String JPG = "jpg";
	public static final String PNG = "png";
	public static final String MP4 = "mp4";
	public static final String MP3 = "mp3";
	public static final String MPEG = "mpeg";
}
