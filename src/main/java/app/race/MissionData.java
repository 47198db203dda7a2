/*
 * Static objective texts and the per-track time limits, which ConfigLoader fills in milliseconds.
 */
package app.race;

public final class MissionData {

	public static final String missionTexts[] = {
		"目标：限定圈数内首先到达终点。",
		"目标：限定圈数内摧毁15辆敌车。|提示：比赛开始后需要追上前方的敌车，使用武器攻击或利用车身撞击敌车，注意右下角的车体耐久度标志。",
		"目标：限定圈数内击败对手。|提示：比赛开始即可使用武器攻击或者利用车身撞击敌车，注意右下角的车体耐久度标志。",
		"目标：限定时间内到达终点。"
	};
	
	public static int [] trackTimeLimits = null;
}
