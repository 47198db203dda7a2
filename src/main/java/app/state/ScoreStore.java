/*
 * Persists the player profile, local high scores, ranking entries and best scores as one record,
 * and starts background score syncs. Loading the class builds a GameData so GameData.instance
 * exists. startConnection launches a ScoreSyncThread for actions 1 to 3 when none is active and
 * then saves. loadScores and saveScores read and write the fields in the same fixed order, so a
 * field added to one must be added to the other at the same position.
 */
package app.state;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

    public static int[] bestScores = new int[5];
    public static int totalScore = 0;
    private static GameData gameData;

    static {
        gameData = new GameData();
    }

    /**
     * Any mode marks busy and saves, but only modes 1 to 3 start a thread, and only when
     * connection is null; GameData.reset clears it so another can start. useIntranet and action
     * are set before start, so the thread sees them when it begins.
     */
    public static void startConnection(int mode) {
        GameData.busy = true;
        switch (mode) {
            case 1:
                if (GameData.connection == null) {
                    GameData.connection = new ScoreSyncThread();
                    GameData.connection.useIntranet = false;
                    GameData.connection.action = 1;
                    GameData.connection.start();
                    gameData.statusMessage = "\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019";
                }
                break;
            case 2:
                if (GameData.connection == null) {
                    GameData.connection = new ScoreSyncThread();
                    GameData.connection.useIntranet = false;
                    GameData.connection.action = 2;
                    GameData.connection.start();
                    gameData.statusMessage = "\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019";
                }
                break;
            case 3:
                if (GameData.connection == null) {
                    GameData.connection = new ScoreSyncThread();
                    GameData.connection.useIntranet = false;
                    GameData.connection.action = 3;
                    GameData.connection.start();
                    gameData.statusMessage = "\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019";
                }
                break;
        }
        // Saving runs on the calling thread while the new thread may already be running.
        saveScores();
    }

    /**
     * Only the text 0 counts as success; a null state gives false.
     */
    public static boolean isStateOk() {
        return GameData.state != null && GameData.state.equals("0");
    }

    // Returns true when the record store holds no saved data yet
    public static boolean loadScores() {
        boolean noSavedData = false;
        try {
            RecordStore store = RecordStore.openRecordStore("GAMERECORD_TAXIRACE_SCORE", true);
            // saveScores keeps all data in record 1, the ID that its first addRecord gets in a
            // fresh store.
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                GameData.userId = dataIn.readUTF();
                GameData.serverKey = dataIn.readUTF();
                GameData.phoneNumber = dataIn.readUTF();
                GameData.playerName = dataIn.readUTF();
                for (int i = 0; i < 5; i++) {
                    GameData.names[i] = dataIn.readUTF();
                    GameData.scores[i] = dataIn.readInt();
                }
                // The three entry arrays are recreated at the stored count, e.g. "3" gives
                // length-3 arrays and nine strings read.
                GameData.entryNames = null;
                GameData.entryPhones = null;
                GameData.entryTimes = null;
                GameData.recordCount = dataIn.readUTF();
                GameData.entryNames = new String[Integer.parseInt(GameData.recordCount)];
                GameData.entryPhones = new String[Integer.parseInt(GameData.recordCount)];
                GameData.entryTimes = new String[Integer.parseInt(GameData.recordCount)];
                for (int i = 0; i < Integer.parseInt(GameData.recordCount); i++) {
                    GameData.entryNames[i] = dataIn.readUTF();
                    GameData.entryPhones[i] = dataIn.readUTF();
                    GameData.entryTimes[i] = dataIn.readUTF();
                }
                GameData.playerRanking = dataIn.readUTF();
                GameData.lastUploadTime = dataIn.readUTF();
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = dataIn.readInt();
                }
                dataIn.close();
                byteIn.close();
            } else {
                noSavedData = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return noSavedData;
    }

    /**
     * Builds the whole image in memory before touching the record. recordCount "0" with null entry
     * arrays writes no entries; a larger count needs that many non-null strings in each array, or
     * writeUTF throws and nothing is stored.
     */
    public static void saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAMERECORD_TAXIRACE_SCORE", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(GameData.userId);
            dataOut.writeUTF(GameData.serverKey);
            dataOut.writeUTF(GameData.phoneNumber);
            dataOut.writeUTF(GameData.playerName);
            for (int i = 0; i < 5; i++) {
                dataOut.writeUTF(GameData.names[i]);
                dataOut.writeInt(GameData.scores[i]);
            }
            dataOut.writeUTF(GameData.recordCount);
            for (int i = 0; i < Integer.parseInt(GameData.recordCount); i++) {
                dataOut.writeUTF(GameData.entryNames[i]);
                dataOut.writeUTF(GameData.entryPhones[i]);
                dataOut.writeUTF(GameData.entryTimes[i]);
            }
            dataOut.writeUTF(GameData.playerRanking);
            dataOut.writeUTF(GameData.lastUploadTime);
            for (int i = 0; i < bestScores.length; i++) {
                dataOut.writeInt(bestScores[i]);
            }
            byte[] data = byteOut.toByteArray();
            // The first save adds the record; later saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
