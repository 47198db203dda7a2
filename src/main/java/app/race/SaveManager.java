/*
 * Saves game progress as one record in the GAMERECORD_TAXIRACE record store. saveRecords writes
 * car state, part flags, scene choices, track unlocks, times, money and the first-run flag into
 * record 1, and isFirstRun reads the same sequence back into those static fields. Both sides must
 * list the fields in exactly the same order and with the same array lengths, because the bytes
 * carry no field names. CarManager.loadCars and PartsManager.loadParts must have run before either
 * method.
 */
package app.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import app.race2.RacingCanvas;

public final class SaveManager {

	/**
	 * Returns true only when the store holds no records; a restored save and any exception both
	 * return false.
	 */
	public static boolean isFirstRun() {
		boolean result = false;
		RecordStore db = null;
        try{
        	// The true flag creates the store when absent, which is how an empty store marks a
        	// first run.
        	db = RecordStore.openRecordStore("GAMERECORD_TAXIRACE", true);
            if(db.getNumRecords() != 0){
            	byte[] bytes = db.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                DataInputStream dataStream = new DataInputStream(byteStream);

                for(int i = 0; i < 3; i++){
                	for(int j = 0; j < 3; j++){
                		// Only the first three stat entries of each car are stored.
                		CarManager.carInfos[i].stats[j] = dataStream.readInt();
                	}
                	CarManager.carInfos[i].paintIndex = dataStream.readInt();
                	CarManager.carInfos[i].unlocked = dataStream.readBoolean();
                	CarManager.carInfos[i].purchased = dataStream.readBoolean();
                	for(int j = 0; j < PartsManager.partNum; j++){
                		CarManager.carInfos[i].upgradeLevels[j] = dataStream.readInt();
                	}
                }
                for(int i = 0; i < PartsManager.partNum; i++){
                	for(int j = 0; j < PartsManager.partLevelNum; j++){
                		// With 7 parts and 4 levels this is 28 pairs, or 56 booleans.
                		PartsManager.parts[i][j].isOpen = dataStream.readBoolean();
                		PartsManager.parts[i][j].isUnlocked = dataStream.readBoolean();
                	}
                }
                DialogScene.choice = dataStream.readInt();
				RaceScene.playerSlot = dataStream.readInt();
                for(int i = 0; i < RacingCanvas.trackUnlocked.length; i++){
                	RacingCanvas.trackUnlocked[i] = dataStream.readBoolean();
                }
                for(int i = 0; i < RacingCanvas.bestTimes.length; i++){
                	RacingCanvas.bestTimes[i] = dataStream.readInt();
                }
                for(int i = 0; i < RacingCanvas.rankingTimes.length; i++){
                	RacingCanvas.rankingTimes[i] = dataStream.readInt();
                }
                RacingCanvas.money = dataStream.readLong();
                RacingCanvas.firstRun = dataStream.readBoolean();
                dataStream.close();
                byteStream.close();
            } else {
            	result = true;
            }
            db.closeRecordStore();
        }catch(Exception e){
            e.printStackTrace();
            closeStore(db);
        }
        return result;
	}
	
	public static void saveRecords(){
		RecordStore db = null;
		try{
			db = RecordStore.openRecordStore("GAMERECORD_TAXIRACE", true);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            // Per car: 3 stats, paint index, two flags and partNum upgrade levels, matching the
            // read loop in isFirstRun.
            for(int i = 0; i < 3; i++){
            	for(int j = 0; j < 3; j++){
            		dataOutput.writeInt(CarManager.carInfos[i].stats[j]);
            	}
            	dataOutput.writeInt(CarManager.carInfos[i].paintIndex);
            	dataOutput.writeBoolean(CarManager.carInfos[i].unlocked);
            	dataOutput.writeBoolean(CarManager.carInfos[i].purchased);
            	for(int j = 0; j < PartsManager.partNum; j++){
            		dataOutput.writeInt(CarManager.carInfos[i].upgradeLevels[j]);
            	}
            }
            for(int i = 0; i < PartsManager.partNum; i++){
            	for(int j = 0; j < PartsManager.partLevelNum; j++){
            		dataOutput.writeBoolean(PartsManager.parts[i][j].isOpen);
                    dataOutput.writeBoolean(PartsManager.parts[i][j].isUnlocked);
            	}
            }
            dataOutput.writeInt(DialogScene.choice);
            dataOutput.writeInt(RaceScene.playerSlot);
            for(int i = 0; i < RacingCanvas.trackUnlocked.length; i++){
            	dataOutput.writeBoolean(RacingCanvas.trackUnlocked[i]);
            }
            for(int i = 0; i < RacingCanvas.bestTimes.length; i++){
            	dataOutput.writeInt(RacingCanvas.bestTimes[i]);
            }
            for(int i = 0; i < RacingCanvas.rankingTimes.length; i++){
            	dataOutput.writeInt(RacingCanvas.rankingTimes[i]);
            }
            dataOutput.writeLong(RacingCanvas.money);
            dataOutput.writeBoolean(RacingCanvas.firstRun);
            byte[] bytes = byteOutput.toByteArray();
            // Record IDs in a MIDP record store start at 1, so the first addRecord creates the
            // record that setRecord and getRecord later use.
            if (db.getNumRecords() == 0) 
              db.addRecord(bytes, 0, bytes.length);
            else
              db.setRecord(1, bytes, 0, bytes.length);
            
            // The store is closed before the streams; the streams only wrap an in-memory buffer.
            db.closeRecordStore();
            dataOutput.close();
            byteOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(db);
		}
	}

	/** Closes a store left open by a failed read or write. */
	private static void closeStore(RecordStore db) {
		try{
			// db stays null when openRecordStore itself failed; a failed close is only logged.
			if (db != null) db.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
