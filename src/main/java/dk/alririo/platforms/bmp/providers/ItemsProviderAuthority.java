package dk.alririo.platforms.bmp.providers;

/**
 * This class is just a place to define CONTENT_AUTHORITY String used by 
 * {@link dk.alririo.platforms.bmp.providers.items.Items} to generate correct URIs needed to get access into the items provider.
 * It is looked up by its class name, so it has to stay in this package with this name.
 */
public class ItemsProviderAuthority {
	
	/**
	 * Items reads this field by name through reflection; renaming it makes Items fall back to its
	 * default authority.
	 */
	public static final String CONTENT_AUTHORITY = "com.example.sampleapp.providers.items";

}
