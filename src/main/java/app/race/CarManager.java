/*
 * Holds the three playable cars. loadCars builds one CarInfo per car from the per-car property
 * configs, and loadImages and releaseImages manage the shared sprite and image caches. SaveManager
 * reads and writes the CarInfo objects created here, so loadCars has to run before a save is
 * restored.
 */
package app.race;

import javax.microedition.lcdui.Image;

import app.race2.RacingCanvas;
import engine.util.CarSprite;
import engine.util.ConfigReader;

public final class CarManager {

	public static CarSprite[][] carSprites = null;
	
	public static Image[] unchangedImages = null;
	
	public static final int[] colors = {0x32b16c, 0xeb6100, 0xb6aa00, 0x601886};
	public static int[] maxProperties = {500, 50, 500, 500};
	
	public static CarInfo[] carInfos = null;
	public static int[][] propertyTable = null;
	
	   private static String [] statNames = {"速度", "加速", "氮气", "耐久"};
	   
	   private static int[][] presets = {
	       {14465804, 14607578, 3158072, 12124162},
	       {2535398, 10572165, 12699593, 9541769},
	       {14115840, 14090336, 1014489, 6910051},
	       {14993713, 13640220, 9346158, 11247473}
	   };
	   
	public static void loadCars() {
		ConfigReader config = new ConfigReader("/game_config.cfg");
		maxProperties = config.getIntArray("max_propertys");
		carInfos = new CarInfo[3];
		propertyTable = new int[3][];
		for(int i = 0; i < 3; i++){
			ConfigReader carConfig = new ConfigReader("/car"+(i+1)+"property.cfg");
			carInfos[i] = new CarInfo();
			// The length follows PartsManager.partNum at call time, so loadParts should run first
			// to match the partNum loops in SaveManager.
			carInfos[i].upgradeLevels = new int[PartsManager.partNum];
			carInfos[i].colors = new int[4];
			carInfos[i].stats = carConfig.getIntArray("propertys");
			propertyTable[i] = carConfig.getIntArray("propertys");
			for(int j = 0; j < 4; j++){
				carInfos[i].colors[j] = presets[i][j];
			}
			carInfos[i].price = carConfig.getLong("price") >> 20;
			// A non-zero open flag makes the car both unlocked and owned from the start.
			boolean isOpen = carConfig.getInt("open") != 0 ? true : false;
			carInfos[i].unlocked = isOpen;
			carInfos[i].purchased = isOpen;
			for(int j = 0; j < PartsManager.partNum; j++){
				carInfos[i].upgradeLevels[j] = 0;
			}
		}
		
	}
	
	/**
	 * Needs loadImages first; puts all four sprites of one car back on frame 0.
	 */
	public static void resetCarSprites(int carType){
		for(int i = 0; i < 4; i++){
			carSprites[carType][i].setFrame(0);
		}
	}
	
	public static void loadImages() {
		// The null check makes repeated calls do nothing until releaseImages clears the cache; the
		// grid is 3 car types by 4 sprites, with j passed to each CarSprite.
		if(carSprites == null){
			carSprites = new CarSprite[3][4];
			for(int i = 0; i < 3; i++){
				for(int j = 0; j<4; j++){
					carSprites[i][j] = new CarSprite("/changecar"+i+".sprite", "changecar"+i+".png", j);
				}
			}
			unchangedImages = new Image[2];
			for(int i = 0; i <2; i++){
				unchangedImages[i] = RacingCanvas.loadImage("unChangeCar"+(i+1)+".png");
			}
		}
		
	}
	
	public static void releaseImages(){
		if(carSprites != null){
			for(int i = 0; i < 3; i++){
				for(int j = 0; j<4; j++){
					carSprites[i][j].release();
					carSprites[i][j] = null;
				}
				carSprites[i] = null;
			}
			carSprites = null;
		}
		for(int i = 0; i <2; i++){
			unchangedImages[i] = null;
		}
		unchangedImages = null;
	}
}
