/*
 * Declares the single callback an activity offers to move on to the next screen.
 */
package dk.alririo.platforms.bmp;

public interface IBmpActivity {
	public void advanceToTheNextActivity();
}
