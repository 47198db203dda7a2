/*
 * Loads the upgrade catalogue: loadParts builds a partNum by partLevelNum grid of PartInfo from
 * the parts configs and names each entry from the built-in partNames table. The image methods
 * cache one icon per part. SaveManager and AwardManager read and change the grid, so it must exist
 * before saves are restored or unlocks applied.
 */
package app.race;

import javax.microedition.lcdui.Image;

import app.race2.RacingCanvas;
import engine.util.ConfigReader;

public final class PartsManager {

	public static int partNum = 7;
	public static int partLevelNum = 4;
	
	public static PartInfo parts[][] = null;
	public static Image[] partImages = null;
	
	
   private static String [][] partNames = {
       {"太阳能电池", "初始", "初级", "中级", "高级"},
       {"轮胎", "初始", "软性", "中性", "硬性"},
       {"氢电引擎", "初始", "改进型", "增压型", "复合型"},
       {"电控单元", "初始", "芯片升级", "模块升级", "核心升级"},
       {"排气系统", "初始", "组件1", "组件2", "组件3"},
       {"车身材料", "初始", "铝合金", "碳素合金", "合成材料"},
       {"变速器", "初始", "一级", "二级", "三级"}
   };
	
	public static void loadParts(){
		ConfigReader config = new ConfigReader("/partsmanager.cfg");
		// These replace the defaults of 7 and 4. Later loops over parts, including CarManager's
		// upgrade arrays and SaveManager's record layout, use the values read here.
		partNum = config.getInt("part_num");
		partLevelNum = config.getInt("part_level_num");
		parts = new PartInfo[partNum][partLevelNum];
		for(int i = 0; i < partNum; i++){
			ConfigReader partConfig = new ConfigReader("/parts"+i+".cfg");
			for(int j = 0; j < partLevelNum; j++){
				parts[i][j] = new PartInfo();
				int[] effects = partConfig.getIntArray("level"+j+"_effect"); 
				long partPrice = partConfig.getLong("level"+j+"_price") >> 20;
				boolean isOpen = partConfig.getInt("level"+j+"_isopen") != 0 ? true :false;
				parts[i][j].effects = effects;
				parts[i][j].name = partNames[i][0];
				parts[i][j].partPrice = partPrice;
				parts[i][j].isOpen = isOpen;
				// Column 0 of partNames is the part name, so level j takes column j + 1.
				parts[i][j].levelName = partNames[i][j+1];
				parts[i][j].isUnlocked = isOpen;
			}
		}
	}
	
	public static void loadImages(){
		if(partImages == null){
			partImages = new Image[partNum];
			for(int i = 0; i < partNum; i ++){
				partImages[i] = RacingCanvas.loadImage("parts" + i + ".png");
			}
		}
	}
	
	public static void releaseImages(){
		if(partImages != null){
			for(int i = 0; i < partNum; i++){
				if(partImages[i] != null){
					partImages[i] = null;
				}
			}
			partImages = null;
		}
	}
	
}
