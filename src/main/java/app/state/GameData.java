/*
 * Static fields hold the player's profile, server reply values, local high-score table and ranking
 * entries, which ScoreStore persists and ResponseParser fills from replies; the single instance
 * carries a status text.
 */
package app.state;

public final class GameData {
    public String statusMessage = "";
    /**
     * This holds whichever GameData was constructed last. ScoreStore builds one in its static
     * initializer, and ResponseParser writes statusMessage through it.
     */
    public static GameData instance;
    public static boolean busy;

    public static Md5Hasher hasher = new Md5Hasher();
    public static ResponseParser parser = new ResponseParser();
    public static String phoneNumber = "";
    public static String playerName = "";
    public static String state = "";
    public static String message = "";
    public static String userId = "";
    public static String serverKey = "";
    /**
     * Kept as decimal text; ScoreStore parses it to size and walk the three entry arrays.
     */
    public static String recordCount = "0";
    public static String[] entryNames;
    public static String[] entryPhones;
    public static String[] entryTimes;
    public static ScoreSyncThread connection;
    public static String playerRanking = "#";
    public static String lastUploadTime = "#";
    public static int[] scores = new int[5];
    public static String[] names = new String[5];

    static {
        for (int i = 0; i < 5; i++) {
            scores[i] = 0;
            names[i] = "";
        }
        busy = false;
    }

    public GameData() {
        instance = this;
    }

    /**
     * Clearing connection lets ScoreStore.startConnection create a new thread, since it starts one
     * only when connection is null.
     */
    public final void reset() {
        this.statusMessage = "";
        connection = null;
    }
}
