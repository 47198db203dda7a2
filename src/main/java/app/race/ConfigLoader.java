/*
 * Reads nitro timing and recovery values, the nitro shake pattern and the per-track time limits
 * from the game config. They go into static fields that other race code reads.
 */
package app.race;

import engine.util.ConfigReader;

public final class ConfigLoader {

	public static long nitroTime = 0L;
	public static long nitroLoss = 0L;
	public static long nitroRecoveryDrift = 0L;
	public static long nitroRecoveryFull = 0L;
	public static int[] shakeNitro = null;
	
	public static void loadConfig(){
		ConfigReader config = new ConfigReader("/game_config.cfg");
		nitroTime = config.getLong("in_nitro_time");
		nitroLoss = config.getLong("nitro_loss");
		nitroRecoveryDrift = config.getLong("nitro_recovery_drift");
		nitroRecoveryFull = config.getLong("nitro_recovery_full");
		config.getLong("on_roadside_damage");
		config.getLong("car_and_car_damage");
		shakeNitro = config.getIntArray("shake_nitro");
		config.getIntArray("shake_overturned");
		config.getIntArray("shake_explosion_big");
		config.getIntArray("shake_explosion_small");
		config.getIntArray("tracks_match_kind");
		config.getIntArray("shake_mission_fire");
		MissionData.trackTimeLimits = config.getIntArray("tracks_limit_time");
		// 配置中的时限以秒为单位，转换为毫秒
		for(int i = 0; i < MissionData.trackTimeLimits.length; i++){
			// A configured limit of 90 becomes 90000. The array is scaled in place inside
			// MissionData, so after this call its values are in milliseconds.
			MissionData.trackTimeLimits[i] *= 1000;
		}
	}
	
	
}
