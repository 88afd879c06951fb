package dk.alririo.platforms.bmp.providers;

/**
 * This class is just a place to define the CONTENT_AUTHORITY String
 * of the tags provider.
 */
public class TagsProviderAuthority {
	
	/**
	 * This must differ from the items authority, since two providers cannot share one.
	 */
	public static final String CONTENT_AUTHORITY = "com.example.sampleapp.providers.tags";

}
