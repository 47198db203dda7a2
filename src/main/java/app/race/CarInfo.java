/*
 * Mutable per-car record of stats, unlock and purchase flags, part upgrade levels, paint choice
 * and price.
 */
package app.race;

public final class CarInfo {
	public int[] stats = null;
	public boolean unlocked = false;  //是否解锁
	public boolean purchased = false; //是否已购买
	public int[] upgradeLevels = null;
	public int paintIndex = 0;
	
	public long price = 0L;
	
	public int[] colors = {0x32b16c, 0xeb6100, 0xb6aa00, 0x009be5};
	
	 public CarInfo() {
	}
	 
}
