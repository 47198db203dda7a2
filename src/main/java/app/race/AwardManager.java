/*
 * Turns race results into a money reward and applies the car and part unlocks earned for a track
 * slot. load must run first. It fills the per-mode and per-action rates and the unlock lists from
 * the awards config. computeReward combines those rates with RaceScene.raceMode. applyUnlocks sets
 * flags in CarManager and PartsManager, then saves everything through SaveManager.
 */
package app.race;

import engine.util.ConfigReader;

public final class AwardManager {

	private static long chaseMoney = 0L;  //"chase_mode_money"
	private static long destroyMoney = 0L;   //"destroy_mode_money"
	private static long duelMoney = 0L;  //"duel_mode_money"
	
	private static long wreckMoney = 0L; //"wreck_money";
	private static long overtakingMoney = 0L; //"overtaking_money";
	private static long nitroMoney = 0L;// "nitro_money";
	private static long driftTimeMoney = 0L;;//"drift_time_money";
	
	public static int unlockedCar = -1;
	
	public static int openParts[] = null;   

	
	public static void load(int slot){
		ConfigReader config = new ConfigReader("/awards.cfg");
		// Shifting right by 20 divides by 1,048,576 and drops the remainder, so a stored 5 << 20
		// becomes 5.
		chaseMoney = config.getLong("chase_mode_money") >> 20;
		destroyMoney = config.getLong("destroy_mode_money") >> 20;
		duelMoney = config.getLong("duel_mode_money") >> 20;
		wreckMoney = config.getLong("wreck_money") >> 20;
		overtakingMoney = config.getLong("overtaking_money") >> 20;
		nitroMoney = config.getLong("nitro_money") >> 20;
		driftTimeMoney = config.getLong("drift_time_money") >> 20;
		unlockedCar = config.getIntArray("tracks_open_car")[slot];
		openParts = config.getIntArray("track"+slot+"_open_parts");
	}
	
	public static long computeReward(int wrecks, int overtakesNum, int nitroTimes, int timeCost){
		long reward = 0L;
		switch(RaceScene.raceMode){
		case 0:
			reward +=  chaseMoney;
			break;
		case 1:
			reward +=  destroyMoney;
			break;
		case 2:
			reward +=  duelMoney;
			break;
		case 3:
			reward +=  destroyMoney;
			break;
		}
		reward += wrecks * wreckMoney;
		reward += overtakesNum * overtakingMoney;
		reward += nitroTimes * nitroMoney;
		int sec = timeCost/1000;
		// For a non-negative count this rebuilds the total whole seconds: timeCost 125500 gives
		// sec 125, then 5 + 2 * 60 = 125.
		sec = sec % 60 + (sec / 60) * 60;
		reward += sec * driftTimeMoney;
		return reward;
	}
	
	public static void applyUnlocks(){
		// -1 means this slot unlocks no car.
		if(unlockedCar != -1){
			CarManager.carInfos[unlockedCar].unlocked = true;
		}
		// openParts 中按 (部件序号, 等级) 成对存放
		for(int i = 0; i < openParts.length; i++){
			// Pairs whose part index is -1 are skipped; i moves on by two per pass, once here in
			// the loop header and once below.
			if(openParts[i] != -1){
				PartsManager.parts[openParts[i]][openParts[i+1]].isOpen = true;
			}
			i++;
		}
		SaveManager.saveRecords();
	}
	
}
