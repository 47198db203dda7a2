/*
 * Holds the data handed to a paused race: level bytes, config reader, car config paths and race
 * parameters. It also has room for 100 lap times and holds the static pause and confirmation menu
 * labels.
 */
package app.race;

import engine.util.ConfigReader;

public final class PauseMenu {

	public byte[] data;
	
	public ConfigReader config;
	
	public String carConfigs[];
	
	public int raceParams[];
	
	public int[][] standings;
	
	public int lapTimes[] = new int[100];
	
    private static String [][] menuItems = {{"Resume Race"},{"Restart Race"},{"Sound", "OFF", "ON"},{"Abort Race"},{"Exit To Main menu"},{"Exit Game"}};
 
    private static final String [][] confirmOptions = {
        {"Are you sure?", "No", "Yes"}
    }; 
    
    public int lapCount;
    
    public PauseMenu(byte[] levelData, ConfigReader configReader, String[] carConfigPaths, int[] params) {
        data = levelData;
        config = configReader;
        carConfigs = carConfigPaths;
        raceParams = params;
    }
    
    
}
