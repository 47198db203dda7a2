/*
 * Runs ScoreStore against a real ScoreServer on this machine, under MicroEmulator's bridge with an
 * in-memory record store. The emulator answers getAppProperty for Score-Gateway-URL from the
 * static gateway field, which server() sets to the port the server actually bound, so server() has
 * to run before any connection. Each connection runs on the thread kept in GameData.connection,
 * and connect() joins it before anything is checked. Stopping the server makes the next connection
 * fail.
 */
package app.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

import app.race2.GameCanvasBase;
import app.race2.RacingCanvas;
import scoreserver.ScoreServer;

public class ScoreStoreTest {
    /**
     * Null until server() runs; the bridge hands it out as Score-Gateway-URL.
     */
    private static String gateway;

    /** MicroEmulator's bridge with memory RMS and a JAD holding only Score-Gateway-URL. */
    @BeforeClass
    public static void bridge() {
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            // One store manager for the bridge, so records stay in memory for the later tests of
            // the class.
            private RecordStoreManager rms = new MemoryRecordStoreManager();

            public RecordStoreManager getRecordStoreManager() {
                return rms;
            }

            public String getAppProperty(String key) {
                return key.equals("Score-Gateway-URL") ? gateway : null;
            }

            public Launcher getLauncher() {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            // In MIDP, 1 means the permission is allowed, so connections are not refused.
            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        GameCanvasBase.midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
    }

    @Before
    public void newPlayer() {
        // Clears the user id so no test inherits the id that an earlier one got from the server.
        GameData.userId = "";
    }

    private static HttpServer server() throws Exception {
        HttpServer server = ScoreServer.start(0);
        gateway = "http://127.0.0.1:" + server.getAddress().getPort() + "/score/";
        return server;
    }

    /**
     * Joining the connection thread has to come before any check of the state, or the check would
     * race the request.
     */
    private static void connect(int mode) throws InterruptedException {
        ScoreStore.startConnection(mode);
        GameData.connection.join();
        GameData.instance.reset();
    }

    @Test
    public void phoneSubmitSucceedsThenFailsWithTheServerStopped() throws Exception {
        HttpServer server = server();
        RacingCanvas.savedPhone = "13800001234";
        connect(2);
        assertTrue(ScoreStore.isStateOk());
        // stop(0) closes the server at once, so the second phone submit cannot connect.
        server.stop(0);
        connect(2);
        assertFalse(ScoreStore.isStateOk());
    }

    @Test
    public void rankingRefreshUploadsTopScoreAndGetsTopListRankAndUpdate() throws Exception {
        HttpServer server = server();
        String[][] players = {{"13800000001", "AAA", "45000"}, {"13900000002", "B^B", "20000"}};
        for (String[] p : players) {
            GameData.userId = "";
            RacingCanvas.savedPhone = p[0];
            // Mode 2 submits the phone number; mode 3 then sends the score in slot 0 and, as the
            // asserts show, brings back the top list, the player's rank and the upload time.
            connect(2);
            GameData.names[0] = p[1];
            GameData.scores[0] = Integer.parseInt(p[2]);
            connect(3);
            assertTrue(ScoreStore.isStateOk());
        }
        // Both players are listed, the higher score first; the last uploader, B^B with 20000,
        // ranks 2.
        assertEquals("2", GameData.recordCount);
        assertArrayEquals(new String[]{"AAA", "B^B"}, GameData.entryNames);
        assertArrayEquals(new String[]{"13800000001", "13900000002"}, GameData.entryPhones);
        assertArrayEquals(new String[]{"45000", "20000"}, GameData.entryTimes);
        assertEquals("2", GameData.playerRanking);
        // The upload time arrives as year-month-day hour:minute, such as 2024-01-01 10:00.
        assertTrue(GameData.lastUploadTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        server.stop(0);
        connect(3);
        assertFalse(ScoreStore.isStateOk());
    }

    @Test
    public void saveAndLoadRoundTrip() {
        // Sets the fields under test to known values, saves them, clears them, then checks that
        // loadScores brings each one back.
        GameData.userId = "7";
        GameData.serverKey = "K1";
        GameData.phoneNumber = "13800000001";
        GameData.playerName = "ABC";
        GameData.names[1] = "ABC";
        GameData.scores[1] = 12345;
        GameData.recordCount = "1";
        GameData.entryNames = new String[]{"XYZ"};
        GameData.entryPhones = new String[]{"13900000002"};
        GameData.entryTimes = new String[]{"999"};
        GameData.playerRanking = "3";
        GameData.lastUploadTime = "2024-01-01 10:00";
        ScoreStore.bestScores[2] = 777;
        ScoreStore.saveScores();
        // Clearing before the load shows that the values come from the record store, not from the
        // fields.
        GameData.userId = GameData.serverKey = GameData.phoneNumber = GameData.playerName = GameData.names[1] = "";
        GameData.scores[1] = ScoreStore.bestScores[2] = 0;
        GameData.recordCount = "0";
        GameData.playerRanking = GameData.lastUploadTime = "#";
        assertFalse(ScoreStore.loadScores());
        // One joined string compares nine values at once and shows on failure which one differs.
        assertEquals("7|K1|13800000001|ABC|ABC|12345|3|2024-01-01 10:00|777", GameData.userId + "|" + GameData.serverKey
                + "|" + GameData.phoneNumber + "|" + GameData.playerName + "|" + GameData.names[1] + "|" + GameData.scores[1]
                + "|" + GameData.playerRanking + "|" + GameData.lastUploadTime + "|" + ScoreStore.bestScores[2]);
        assertArrayEquals(new String[]{"XYZ", "13900000002", "999"},
                new String[]{GameData.entryNames[0], GameData.entryPhones[0], GameData.entryTimes[0]});
    }
}
