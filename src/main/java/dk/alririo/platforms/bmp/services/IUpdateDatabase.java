package dk.alririo.platforms.bmp.services;

import android.os.Handler;

/**
 * Interface used to declear the services available for updating the Server
 * database.
 * 
**/
public interface IUpdateDatabase
{

	/**
	 * Dependiing on the platform this method can:<P>
	 * 	- Clear the entire queue of services to be run.<P>
	 *  - Stop the Service run afterwards.
	 */
	void clearQueue();

	/**
	 * Updates the application's database using a dynamicly selected service
	 * 
	 */
	void updateDatabase();

	/**
	 * Updates the application's database using a dynamicly selected service
	 * 
	 * @param maxScreenWidth
	 * @param maxScreenHeight
	 */
	void updateDatabase(int maxScreenWidth, int maxScreenHeight);

	/**
	 * Updates the application's database using a dynamicly selected service
	 * 
	 * @param isFromUnitTest
	 */
	void updateDatabase(boolean isFromUnitTest);

	/**
	 * Updates the application's database using a dynamicly selected service
	 * 
	 * @param isFromUnitTest
	 * @param maxScreenWidth
	 * @param maxScreenHeight
	 */
	void updateDatabase(boolean isFromUnitTest, int maxScreenWidth,
			int maxScreenHeight);

	/**
	 * Set the handler to be used in the Message passing system between the
	 * Servscie and the current running activity.
	 * 
	 * @param targetHandler
	 */
	void initServiceMessenger(Handler targetHandler);

	/**
	 * Send a message to the target handler indicating that the service has
	 * finished its operations.
	 */
	void dispatchUpdateComplete();

	/**
	 * Disconnect the inteface from the service to prevent memory leaks.
	 */
	void dismissServiceMessenger();

}
