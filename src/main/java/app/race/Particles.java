/*
 * Animates 200 falling square particles on the screen. init seeds positions, sizes and speeds by
 * row band. paint both draws and moves them, and sends any particle that passes its band's
 * threshold back above the top. All state is static and shared, and paint does nothing until init
 * has set running.
 */
package app.race;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.race2.RacingCanvas;

public final class Particles {

	static int[] xs;
	static int[] ys;
	static int[] speedY;
	static int[] speedX;
	static int[] sizes;
	static int[] thresholds;
	static int[] colors;
	
	static boolean running = false;
	
	public Particles() {
		
	}
	public static void reset(){
		running = false;
		xs = null;
		ys = null;
		speedY = null;
		thresholds = null;
		sizes = null;
		speedX = null;
		colors = null;
	}
	
	public static void init(int defaultParticleNum, int color){
		reset();
		xs = new int[200];
		ys = new int[200];
		speedY = new int[200];
		sizes = new int[200];
		speedX = new int[200];
		thresholds = new int[200];
		colors = new int[200];
		int rowStart = 0;
		for(int i = 0; i < rowWeights.length; i++){
			// Bands split the 200 slots by rowWeights out of their total of 68: band 0 covers 0 to
			// 57 (200 * 20 / 68 = 58, exclusive), and band 1 covers 58 to 116.
			for(int j = xs.length * rowStart / 68; j < xs.length * (rowStart + rowWeights[i]) / 68; j++){
				// Sizes run 1, 1, 2, 2, 3, 3, 4, 4 pixels across the eight bands, and later bands
				// fall faster and further.
				sizes[j] = (i / 2) + 1;
				ys[j] = randomRange(0, 200, 0);
				thresholds[j] = 180 + i * 20;
				speedY[j] = randomRange(1, 3, 0) * (i + 1);
				// randomRange(1, 2, 0) is always 1, so horizontal drift is -1, 0 or 1 pixel per
				// frame.
				speedX[j] = randomRange(1, 2, 0) * (randomRange(1, 4, 0) - 2);
				xs[j] = randomRange(0, RacingCanvas.screenWidth, 0);
				if(randomRange(1, 10, 0) % 2 == 1){
					colors[j] = 0xd6faf8; 
				} else {
					colors[j] = 16777215;
				}
			}
			rowStart += rowWeights[i];
		}
		running = true;
	}
	
	public static void paint(Graphics g){
		if(!running){
			return;
		}
		for(int i = 0; i < xs.length; i++){
			g.setColor(colors[i]);
			g.fillRect(xs[i], ys[i], sizes[i], sizes[i]);
			ys[i] += speedY[i];
			xs[i] += speedX[i];
			int rowStart = 0;
			for(int j = 0; j < rowWeights.length; j++){
				for(int k = xs.length * rowStart / 68; k < xs.length * (rowStart + rowWeights[j]) / 68; k++){
					if(ys[k] < thresholds[k]){
						continue;
					}
					sizes[k] = (j / 2) + 1;
					ys[k] = -10;
					thresholds[k] = 180 + j * 20;
					speedY[k] = randomRange(1, 3, 0) * (j + 1);
					speedX[k] = randomRange(1, 2, 0) * (randomRange(1, 4, 0) - 2);
					xs[k] = randomRange(0, RacingCanvas.screenWidth, 0);
				}
				rowStart += rowWeights[j];
			}
		}
	}
	private static Random rng = new Random();
	public static int randomRange(int min, int max, int allowNegative) {
		if(min == 0 && max == 0) {
			return 0;
		}
		if(allowNegative == 0) {
			// Gives min to max - 1, e.g. randomRange(1, 3, 0) yields 1 or 2.
			return Math.abs(rng.nextInt() % (max - min)) + min;
		}
		else {
			return rng.nextInt() % max;
		}
	}
	
	public static final int[] rowWeights = {20, 20, 10, 10, 2, 2, 2 ,2};
}
