/*
 * Runs the in-race tutorial: update moves a three-phase timer through four control hints, and
 * paint draws the current hint only while it is showing. Each hint stays up until the player car
 * from RaceScene has made the matching input and enough time has passed. A short gap then follows
 * before the next hint. init must run before paint so the box image is loaded.
 */
package app.race;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.race2.RacingCanvas;
import racing.car.Car;

public final class DialogBox {

    private static int hintIndex = 0;
    private static boolean conditionMet = false;
    private static long elapsed = 0L;
    private static int phase = 0; // 0=等待, 1=显示提示, 2=提示间隔
    private static Image boxImage = null;
    
    private static int boxX = 10; // 提示框左上角X坐标
    /**
     * Computed once when the class loads, from the screen height at that moment.
     */
    private static int boxY = RacingCanvas.screenHeight >> 2; // 提示框左上角Y坐标
    
    public static boolean active = false;

    private static String[] hints= {
        "处于直道时按导航键左、右或者4、6键可以向左、右移动。",
        "按导航键下或者8键可以使用刹车。",
        "按导航键上或者2键可以使用粒子喷射暂时提高时速以及加速度。",
        "处于弯道时按1、3键或长按4、6键（导航键左、右）进入向左、右漂移状态"
    };

    public static void init(){
        hintIndex = 0;
        elapsed = 0L;
        conditionMet = false;
        boxImage = RacingCanvas.loadImage("gameUI/dialog1.png");
        phase = 0;
    }

    public static void update(long delta) {
        switch (phase) {
            case 0: { // 等待
                elapsed += delta;
                // Delta is summed against 3 << 20 (3,145,728), the same threshold used for the
                // minimum display time in phase 1.
                if (elapsed >= 3 << 20) {
                    elapsed = 0;
                    phase = 1;
                    conditionMet = false;
                }
                break;
            }
            case 1: { // 显示提示，等待玩家完成对应操作
                elapsed += delta;
                Car player = RaceScene.instance.player;

                switch (hintIndex) {
                    case 0: 
                        // conditionMet latches: once set it stays true until the phase changes, so
                        // a brief input is enough.
                        if (player.steerInput != 0) conditionMet = true;
                        break;
                    case 1: 
                        if (player.braking) conditionMet = true;
                        break;
                    case 2: 
                        if (player.nitroOn) conditionMet = true;
                        break;
                    case 3: 
                    	if(player.turning){
                    		conditionMet = true;
                    	}
                        break;
                }

                // Both checks are needed: an early input still keeps the hint up until the time
                // has run out, and waiting alone never moves it on.
                if (conditionMet && elapsed >= 3 << 20) {
                    elapsed = 0;
                    phase = 2;
                    conditionMet = false;
                }
                break;
            }
            case 2: { // 间隔后切换下一个提示
                elapsed += delta;
                if (elapsed >= 1 << 20) {
                    elapsed = 0;
                    phase = 1;
                    conditionMet = false;
                    hintIndex++;
                    if (hintIndex > 3) {
                        active = false; // 全部提示显示完毕
                        // Forcing phase 2 keeps paint from indexing hints past the last entry;
                        // hintIndex keeps rising on later updates but is never drawn.
                        phase = 2;
                    }
                }
                break;
            }
        }
    }

    public static void paint(Graphics g) {
        switch (phase) {
            case 0:
            case 2:
                break;
            case 1: // 仅在显示提示时绘制提示框
                g.drawImage(boxImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                // With boxX at 10 this leaves a 30-pixel margin on each side, e.g. a 240-pixel
                // screen gives 180.
                int textWidth = RacingCanvas.screenWidth - 2 * (boxX + 20);
                g.setColor(0xffffff);
                RacingCanvas.drawWrappedText(g, hints[hintIndex], boxX + 20, boxY + 7, textWidth, RacingCanvas.fontHeight, 0, true);
                break;
        }
    }

    public static void reset() {
        hintIndex = 0;
        elapsed = 0;
        conditionMet = false;
        phase = 0;
        boxImage = null;
        
    }
}
