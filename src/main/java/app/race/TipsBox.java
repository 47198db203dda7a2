/*
 * Shows a one-line tip that slides in from the right edge and then stays up for a while. show sets
 * the text and restarts the slide, and update advances the state once per call. paint draws the
 * box, and the text too once the slide ends. init must run before the first paint so the box image
 * exists.
 */
package app.race;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.race2.RacingCanvas;

public final class TipsBox {

    private static String text = null; //所需要显示的提示文本内容
    private static Image boxImage= null; //提示框图片

    /**
     * Positions are taken from the screen size when the class loads; the box centre sits 1.5
     * character widths right of the screen centre, while the text is drawn at the exact centre.
     */
    private static int centerX = (RacingCanvas.screenWidth + RacingCanvas.charWidth * 3) >> 1; // 提示框所在X轴坐标
    private static int boxY = RacingCanvas.screenHeight/4; 

    private static int slideSpeed = 10;
    private static int slideX = RacingCanvas.screenWidth;

    private static int timer = 0;


    private static final int STATE_SLIDE_IN = 0;
    private static final int STATE_SHOW_TEXT = 1;
    private static final int STATE_HIDDEN = 2;
    private static int state = STATE_HIDDEN;


    public static void init(){
        boxImage = RacingCanvas.loadImage("gameUI/tipsBox.png");
        text = new String();
    }

    public static void update(){
        switch(state){
        	case STATE_SLIDE_IN:
        		// At 10 pixels per update a 240-pixel screen takes 24 calls to slide in.
        		slideX -= slideSpeed;
        		if(slideX <= 0){
        			slideX = 0;
        			state = STATE_SHOW_TEXT;
        		}
        		break;
        	case STATE_SHOW_TEXT:
        		timer++;
        		// The text then stays for 100 update calls before the box hides.
        		if(timer >= 100){
        			state = STATE_HIDDEN;
        			timer = 0;
        		}
        		break;
        	case STATE_HIDDEN:
        	default:
        		break;
        }
    }
    
    public static void paint(Graphics g){
        switch(state){
        	case STATE_SLIDE_IN:
        		g.drawImage(boxImage, centerX + slideX, boxY, Graphics.TOP | Graphics.HCENTER);
        		break;
        	case STATE_SHOW_TEXT:
        		g.drawImage(boxImage, centerX + slideX, boxY, Graphics.TOP | Graphics.HCENTER);
        		g.setColor(0xffffff);
        		g.drawString(text, RacingCanvas.screenWidth >> 1, boxY + 2, Graphics.TOP | Graphics.HCENTER);
        		break;
        	default:
        		break;
        }
    }
    
    public static void reset(){
        boxImage = null;
        text = null;
        state = STATE_HIDDEN;
        timer = 0;
        slideX = RacingCanvas.screenWidth;
    }
    
    
    public static void show(String txt){
    	text = txt;
    	state = STATE_SLIDE_IN;
    	slideX = RacingCanvas.screenWidth;
    	timer = 0;
    }


	/**
	 * Chinese numerals indexed by digit value 0 to 9.
	 */
	public static final String[] digitNames = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

}
