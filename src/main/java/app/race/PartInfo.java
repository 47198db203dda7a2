/*
 * Mutable record for one upgrade level of one part: effects, names, price and flags.
 */
package app.race;

public final class PartInfo {

	public int[] effects = null;
	public String name = null;
	public String levelName = null;
	public long partPrice = 0L;
	public boolean isOpen = false;
	public boolean isUnlocked = false;
	
	public PartInfo() {
		
	}
}
