/*
 * Holds the dialogue script and summary text for each stage, and drives the dialogue box shown
 * before or after a race. loadScene must run first: it loads the images and fills the script
 * arrays that updateState and paint read. Per frame, updateState slides the box in from the right,
 * then steps through lines and their scrolled rows on key presses. paint draws the speaker
 * portrait, the box and the clipped text. When the dialogue ends or is skipped, RaceScene.stage is
 * set to 2. scrollSummary and paintSummary work as a pair to scroll summary text up the screen,
 * after startSummary has placed it below the bottom edge.
 */
package app.race;

import app.race2.GameCanvasBase;
import app.race2.RacingCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对话场景辅助类：保存各关卡的台词、说话人以及对话框的入场动画状态。
 */
public final class DialogScene {

    // ---------- 基础素材 ----------
    static Image manImage = null;
    /**
     * Drawn over the driver portrait unless RaceScene.lastSlot is 2 or 3.
     */
    private static Image glassesImage = null;
    static Image dialogBox = null;
    static Image[] girlImages = null;

    // ---------- 当前对话脚本 ----------
    static String[] lines = null;
    private static int[] speakers = null;   // 0=司机头像，1~4=乘客头像编号，其他值不显示头像

    static String[] replies = null;
    static int[] replySpeakers = null;

    /**
     * A one-line script with lateSpeakers as its parallel speaker list; loadScene stores it but
     * does not copy it into currentLines.
     */
    static String[] lateLines = null;
    static int[] lateSpeakers = null;

    static String summary = null;
    /**
     * Only stage 3 assigns this, and loadScene never clears it, so after other stages it keeps its
     * earlier value or null.
     */
    public static String pendingSummary = null;

    /**
     * The script that updateState and paint actually read, indexed by lineIndex and paired with
     * currentSpeakers.
     */
    static String[] currentLines = null;
    static int[] currentSpeakers = null;

    // ---------- 对话阶段 ----------
    static int loadState = 0;
    public static int choice = 0;
    /**
     * Counts text rows, not pixels; paint shifts the text up by scrollOffset times fontHeight.
     */
    static int scrollOffset = 0;
    private static int lineIndex = 0;
    static int phase = 0; // 0=入场，1=展示
    /**
     * Wrapped rows beyond the first, estimated as stringWidth / 180, where 180 is also the wrap
     * width given to drawWrappedText. A 450-pixel line gives 2.
     */
    private static int extraRows = 0;
    /**
     * One press scrolls three rows, the height of the box's text area.
     */
    private static int scrollStep = 3;
    /**
     * Computed once when the class is initialised; with x at 20 this leaves a 20-pixel margin on
     * both sides.
     */
    private static int summaryWrapWidth = RacingCanvas.screenWidth - 40;
    /**
     * Starts at the right screen edge, so the box begins off-screen.
     */
    private static int boxX = RacingCanvas.screenWidth;

    /**
     * Passenger portraits girl00.png to girl30.png; speaker n uses girlImages[n - 1].
     */
    static int girlCount = 4;

    /** 关卡总结文字的纵坐标 */
    public static int summaryY = 0;
    /** 最近一次绘制总结文字的返回值，小于 0 时滚动结束 */
    public static int summaryHeight = 0;

    public static String caption = "";
    public static String subtitle = "";

    /**
     * 加载指定场景的全部素材与文案。
     */
    public static void loadScene(int stage) {
        // The box image is reloaded on every call, while the portraits load only the first time
        // because of the null check.
        dialogBox = RacingCanvas.loadImage("gameUI/dialog1.png");

        if (girlImages == null) {
            girlImages = new Image[girlCount];
            for (int i = 0; i < girlCount; i++) {
                girlImages[i] = RacingCanvas.loadImage("girl" + i + "0.png");
            }
        }

        manImage = RacingCanvas.loadImage("man.png");
        glassesImage = RacingCanvas.loadImage("man_glasses.png");

        // Only stages 0 to 3 and 8 define scripts; any other stage keeps the arrays from the
        // previous load, or null if none was loaded.
        switch (stage) {
            case 0:
                lines = new String[6];
                lines[0] = "您好，小姐，请问去哪？";
                lines[1] = "你好，我是外地来这边出差的，今天要赶飞机回去，可是又不想错过世博会，可不可以载我在世博园区逛两圈，让我饱饱眼福，也没算白来一趟。";
                lines[2] = "啊，那真是太可惜了，想看世博会还是要慢慢游览才好。";
                lines[3] = "是啊，可惜我没有时间慢慢看了，只好拜托你了，司机师傅~";
                lines[4] = "没问题，包在我身上了，保证最佳线路还耽误不了你的飞机。";
                lines[5] = "哇，那太好了，我们出发吧~";

                speakers = new int[]{0, 3, 0, 3, 0, 3};

                replies = new String[4];
                replies[0] = "真是太美了，不行了，我回去一定要找机会再来一次，要不太遗憾了。";
                replies[1] = "哈哈，那我先提前欢迎你来了，说实话我都想请个假好好看看呢。";
                replies[2] = "这样啊，那如果我下次来就找你做导游好了，不过这次还真要谢谢你哦，路线选的好，时间也刚刚好。今天多谢你了~";
                replies[3] = "不用客气，祝您一路顺风，欢迎再来上海，再见！";
                // replySpeakers runs parallel to replies, with one speaker per reply.
                replySpeakers = new int[]{3, 0, 3, 0};

                lateLines = new String[1];
                lateLines[0] = "飞机要赶不上了，哎，看样子我得找下一班飞机了。";
                lateSpeakers = new int[]{3};

                summary = "呼——休息一会，这几天往世博会来的人可真是不少，不过那些建筑也确实让人大饱眼福，来了几次都还没看全呢，趁这个机会好好想欣赏欣赏。呃，又有人招手了，真是闲不住啊，哈哈。";

                break;

            case 1:
                lines = new String[4];
                lines[0] = "司机大哥好啊！";
                lines[1] = "您好，小姐！请问您去哪儿？";
                lines[2] = "我刚到上海，还不太熟悉这里，不如你载我附近逛逛，看看上海的风情，只要在约定的时间前回到这里跟我朋友会合就行了。";
                lines[3] = "没问题，欢迎来到上海，请您系好安全带，我们这就出发。";

                speakers = new int[]{1, 0, 1, 0};

                replies = new String[4];
                replies[0] = "感谢司机大哥，虽然时间不长，但是你让我由衷感受到了上海这座城市的热情，对于我的旅程来说这是个不错的开始，希望下次还能坐你的车！";
                replies[1] = "不用客气，这是我应该做的，能给您带来愉快的体验是我的荣幸。";
                replies[2] = "大哥还真会说话，这是车费，再见咯~";
                replies[3] = "再见，有时间多逛几个地方，上海不会让您失望的。";

                replySpeakers = new int[]{1, 0, 1, 0};

                lateLines = new String[1];
                lateLines[0] = "司机大哥，你的水平还有待提高哦。";
                lateSpeakers = new int[]{1};

                summary = "咱老百姓呀，今儿真高兴！咱老百姓呀，今儿真高兴……这车里味道比以前真是好多了，噪音也没多少，能开这车上班真是福气啊，不过怎么半天没人招手呢？嘿，说着生意就来了。";

                break;

            case 2:
                lines = new String[7];
                lines[0] = "刹车声----";
                lines[1] = "好险，这位女士，您没事吧？";
                lines[2] = "哦，对不起，司机先生！我没事，你并没有撞到我。刚才我突然有些头晕，站立不稳，还好你及时把车停下。";
                lines[3] = "这位女士，您确定您真的没事吗，即便没有碰到你，要不我送您去医院检查一下吧？";
                lines[4] = "谢谢，不过真的不用了，已经是老毛病了。不过我需要前往朋友那里，现在看起来步行过去不是很合适，我就坐你的车去吧，麻烦你了。";
                lines[5] = "乐意效劳，顺便说一句，您的中文说的真不错。";
                lines[6] = "谢谢夸奖。";

                // Speaker 5 on the sound-effect line is outside 0 to 4, so paint draws no portrait
                // for it.
                speakers = new int[]{5, 0, 2, 0, 2, 0, 2};

                replies = new String[5];
                replies[0] = "我们到了，女士。您现在感觉怎么样了？";
                replies[1] = "谢谢，已经好多了，你的车开的很不错又快又稳，车里也没有我之前担心的味道。";
                replies[2] = "您还不知道吧，这是最新引进的氢电动力车型，绿色环保，性能很不错，还有您是我的乘客，为您服务自然要做到最好。";
                replies[3] = "很高兴能乘坐你的车，再见。";
                replies[4] = "再见。";
                replySpeakers = new int[]{0, 2, 0, 2, 0};

                lateLines = new String[1];
                lateLines[0] = "司机先生，迟到可不是我的习惯哦。";
                lateSpeakers = new int[]{2};

                summary = "今晚的空气真是不错，看样子明天又是个好天气了，前段时间改造了很久的新外滩终于开放了，看起来真不错，比原来的灯光效果好了不少呢，哎！";

                break;

            case 3:
                lines = new String[7];
                lines[0] = "这位女士您好，请问去哪？";
                lines[1] = "你好，我是来考察上海世博会的，尤其是城市规划发展方面，今晚想看看这边的夜景，听说很不错。";
                lines[2] = "您来上海考察那可真来对地方了，尤其是这一片地区，发展的相当不错。";
                lines[3] = "是啊，我们经过前期调查发现有很多值得学习的地方，不过还是需要实地考察才能结合理论更好的做出决定，看样子你对这些也有些研究？";
                lines[4] = "哈哈，我也就是从小生长在上海，跟她一起成长罢了，在你们这些专业人士面前哪敢说研究，不过你要是有些问题也可以问问我，至少路我是很熟的。";
                lines[5] = "司机师傅还是很谦虚的嘛，那咱们边走边看，就在这片江水两岸好了，不过可得注意时间哦，一会还得去其他地方呢。";
                lines[6] = "没问题，这就出发。";

                speakers = new int[]{0, 4, 0, 4, 0, 4, 0};

                replies = new String[6];
                replies[0] = "果然不愧是东方明珠，真是太漂亮了，今晚收获很大，也得感谢你带我经过这些地方。";
                replies[1] = "谢什么，这是我的工作，不让乘客满意怎么行呢。";
                replies[2] = "话是这么说，不过真正能做好的人可不多。";
                replies[3] = "您太客气了，您能满意我也很高兴。多说一句，不知道具体你们是如何计划的，只要别忘记世博会那个主题‘城市，让生活更美好’就行。";
                replies[4] = "没错，这个将是我们的重点目标，经过这次考察，我们有这个信心。不多说了，司机师傅再见。";
                replies[5] = "再见，祝您有个美好的夜晚。";

                replySpeakers = new int[]{4, 0, 4, 0, 4, 0};

                lateLines = new String[1];
                lateLines[0] = "糟了，要赶不上活动了，今天真是不顺。";
                lateSpeakers = new int[]{4};

                summary = "真是美丽的城市，不是我不明白，这世界变化快啊！都已经快记不清小时候这里的样子了，尤其是浦东，嗯，还是喜欢这边的夜景，让我有种梦幻的感觉。";

                pendingSummary = "这是一个普通的上海出租车司机的工作经历，他们开着新型的绿色动力出租车已经成为上海一道新颖亮丽的风景线，零排放，高性能，新动力环保车型已经不再仅仅出现在科幻小说中，它将逐渐成为现实，成为未来的主力车型，我们的城市也将更美丽，生活将会更美好。";

                break;

            case 8:
                lines = new String[1];
                lines[0] = "真漂亮，这就是最新型的氢电混合动力车么，感觉真不错，趁现在没开工先好好熟悉熟悉!";
                speakers = new int[]{0};

                replies = new String[1];
                replies[0] = "真不愧是先进的环保动力车型，噪音小，动力大，还近乎于零排放，比以前开的好太多了，嘿嘿。";
                replySpeakers = new int[]{0};

                lateLines = new String[1];
                lateLines[0] = "呃……看样子还得好好熟悉熟悉才能正式上路才行，不过新车性能真是没话说，爽！";
                lateSpeakers = new int[]{0};

                summary = "举世瞩目的上海世博会将于2010年5月1日开幕，为了迎接这一盛会，体现世博会低碳、绿色、环保的精神，上海出租车引进了一批最新型氢电混合动力车型，带起了一阵绿色汽车的新潮流。";

                break;

            default:
                break;
        }

        // currentSpeakers is not set here; updateState copies it from speakers while loadState is
        // 0.
        currentLines = lines;
    }

    /**
     * 对话框动画与对话推进逻辑。
     */
    public static void updateState() {
        // With a non-zero loadState, currentLines and currentSpeakers keep whatever they were last
        // set to.
        if (loadState == 0) {
            currentLines = lines;
            currentSpeakers = speakers;
        }

        switch (phase) {
            case 0: // 对话框入场动画（从屏幕右侧滑入）
                boxX -= 20;
                // The box snaps once boxX is 30 or less. If screenWidth were 240, it would move
                // 220, 200, … 20 and snap to 10 on the eleventh frame.
                if (boxX - 20 <= 10) {
                    boxX = 10;
                    phase = 1;
                    // The first line's extra rows are measured here, because lineIndex starts at 0
                    // without going through the advance step below.
                    extraRows = RacingCanvas.font.stringWidth(currentLines[0]) / 180;
                }
                break;

            case 1: // 对话推进逻辑
                if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
                    // Each branch consumes the key bits it acted on before returning, so one press
                    // does one step.
                    if (lineIndex <= currentLines.length - 1) {
                        // The box shows three rows, so scrolling stops once the last rows are
                        // visible. With extraRows 5 the offset goes 0 → 3, and the next press
                        // moves on. With extraRows 2 the limit is 0, so there is no scroll.
                        if (scrollOffset < extraRows - scrollStep + 1) {
                            scrollOffset += scrollStep;
                            GameCanvasBase.consumeKeys(0x410000);
                            return;
                        }
                        scrollOffset = 0;
                        // On the last line, the press falls through to end the dialogue instead of
                        // advancing.
                        if (lineIndex != currentLines.length - 1) {
                            ++lineIndex;
                            extraRows = RacingCanvas.font.stringWidth(currentLines[lineIndex]) / 180;
                            GameCanvasBase.consumeKeys(0x410000);
                            return;
                        }
                    }

                    // 整段对话结束
                    lineIndex = 0;
                    phase = 0;
                    boxX = RacingCanvas.screenWidth;
                    RaceScene.stage = 2;
                    GameCanvasBase.consumeKeys(0x410000);
                    break;
                }

                // This second key mask skips the rest of the dialogue, with the same reset as a
                // normal ending.
                if ((GameCanvasBase.pollKeys() & 0xa00000) != 0) {
                    scrollOffset = 0;
                    phase = 0;
                    lineIndex = 0;
                    boxX = RacingCanvas.screenWidth;
                    RaceScene.stage = 2;
                    GameCanvasBase.consumeKeys(0xa00000);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 绘制对话框（头像 + 文本）。
     */
    public static void paint(Graphics graphics) {
        // Portraits appear only once the box has finished sliding in.
        if (phase != 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Values outside 0 to 4 draw no portrait.
            if (currentSpeakers[lineIndex] > 0 && currentSpeakers[lineIndex] < 5) {
                graphics.drawImage(girlImages[currentSpeakers[lineIndex] - 1], 24, 75, 20);
            } else if (currentSpeakers[lineIndex] == 0) {
                graphics.drawImage(manImage, 24, 75, 20);
                if (!(RaceScene.lastSlot == 2 || RaceScene.lastSlot == 3)) {
                    graphics.drawImage(glassesImage, 60, 104, 20);
                }
            }
        }

        // The box is drawn at boxX on every frame, so the slide-in is visible.
        graphics.drawImage(dialogBox, boxX, 200, 20);

        // Text is hidden once updateState has set RaceScene.stage to 2 at the end of the dialogue.
        if (phase != 0 && RaceScene.stage != 2) {
            graphics.setColor(16777215);
            // The clip keeps three text rows plus one pixel. With scrollOffset 3 and fontHeight
            // 16, text starts at y 157, so rows 4 to 6 fall inside the clip.
            graphics.setClip(30, 204, dialogBox.getWidth(), RacingCanvas.fontHeight * 3 + 1);
            RacingCanvas.drawWrappedText(graphics, currentLines[lineIndex], 30, 205 - scrollOffset * RacingCanvas.fontHeight, 180, RacingCanvas.fontHeight, 0, true);
            // Restores the full-screen clip so later drawing is not cut off.
            graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        }
    }

    /**
     * 关卡总结文字上滚逻辑，滚动结束时返回 true。
     */
    public static boolean scrollSummary() {
        // Moves up 2 pixels per call, or 7 while the advance keys are held.
        summaryY -= 2;
        if ((GameCanvasBase.pollKeys() & 0x410000) != 0) {
            summaryY -= 5;
        }
        // Checks the height returned by the previous paintSummary, so the scroll ends only if
        // painting runs between calls.
        if (summaryHeight < 0) {
            return true;
        }
        return false;
    }

    /**
     * 绘制关卡总结文字。
     */
    public static void paintSummary(Graphics graphics) {
        if (summary != null) {
            // When summary is null, summaryHeight keeps its last value and nothing is drawn.
            summaryHeight = RacingCanvas.drawWrappedText(graphics, summary, 20, summaryY, summaryWrapWidth, RacingCanvas.fontHeight, 0, true);
        }
    }

    /** 把待显示的总结文字设为当前文字，并从屏幕底部开始滚动。 */
    public static void startSummary() {
        summary = pendingSummary;
        // Starting at screenHeight puts the first row just below the visible area.
        summaryY = RacingCanvas.screenHeight;
    }
}
