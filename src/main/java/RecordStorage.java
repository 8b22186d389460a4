import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Progress lives in store "dcRms_sms" and settings in "dcRms_sms_sms_1". Each save replaces the
 * whole store, so it holds one record, the one the loaders read first.
 */
public final class RecordStorage {
	
	private RecordStore rs = null;
	private byte[] data;
	
	/**
	 * Opening with create set to true means this check also creates an empty store when none
	 * exists. Any RecordStoreException yields false.
	 */
	public final boolean hasRecords(String recordName) {
		boolean hasRecords = false;

		try {
			rs = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			hasRecords = re.hasNextElement() ? true : false;
			closeStore();
			re.destroy();
			re = null;
			rs = null;
			System.gc();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}

		return hasRecords;
	}
	
	public final void saveSettings() {
		try {
			// Order and sizes must match the second half of loadGame: 4 pairs of booleans, three
			// booleans, 4 pairs of bytes, 5 bytes, then two bytes, 26 bytes in all.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (byte i = 0; i-4 < 0; i++) {
				dos.writeBoolean(Assets.unlocked[i]);
				dos.writeBoolean(Assets.cleared[i]);
			}
			
			dos.writeBoolean(Assets.tutorialDone);
			dos.writeBoolean(Assets.helpShown);
			dos.writeBoolean(Assets.endingSeen);
			
			for (byte i = 0; i-4 < 0; i++) {
				// writeByte keeps only the low 8 bits of each value.
				dos.writeByte(Assets.lifeCounts[i]);
				dos.writeByte(Assets.bombCounts[i]);
			}
			for (byte i = 0; i-5 < 0; i++) {
				dos.writeByte(Assets.itemCounts[i]);
			}
			
			dos.writeByte(Assets.selectedLevel);
			dos.writeByte(Assets.selectedItem);

			data = baos.toByteArray();

			// If there is already info on record,
			// delete first, then write.
			if (hasRecords("dcRms_sms_sms_"+1)) {
				// hasRecords has already closed the store, which deleteRecordStore requires.
				deleteStore("dcRms_sms_sms_"+1);
				rs = RecordStore.openRecordStore("dcRms_sms_sms_"+1, true);
				rs.addRecord(data, 0, data.length);
				closeStore();
				rs = null;
			} else {
				rs = RecordStore.openRecordStore("dcRms_sms_sms_"+1, true);
				rs.addRecord(data, 0, data.length);
				closeStore();
				rs = null;
			}

			dos.close();
			baos.close();
			data = null;
			dos = null;
			baos = null;
			System.gc();

		} catch (NullPointerException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}
	
	public final void saveProgress() {
		try {
			// Order must match loadGame: three ints, 4 time and score pairs, 3 boss ints,
			// healthValues[3], then the gauge, action and button arrays. Their lengths are not
			// stored, so loading relies on the arrays keeping the lengths they had when saved.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(GameProgress.maxProgress);
			dos.writeInt(GameProgress.coins);
			dos.writeInt(GameProgress.lives);
			
			for (byte i = 0; i-4 < 0; i++) {
				dos.writeInt(Assets.bestTimes[i]);
				dos.writeInt(Assets.bestScores[i]);
			}
			
			for (byte i = 0; i-3 < 0; i++) 
				dos.writeInt(Assets.bossProgress[i]);
			
			// only index 3 of Assets.healthValues is stored.
			dos.writeInt(Assets.healthValues[3]);
			
			for (byte i = 0; i-Assets.gaugeValues.length < 0; i++) 
				dos.writeInt(Assets.gaugeValues[i]);
			for (byte i = 0; i-Assets.actionValues.length < 0; i++) 
				dos.writeInt(Assets.actionValues[i]);
			for (byte i = 0; i-Assets.buttonStates.length < 0; i++) 
				dos.writeByte(Assets.buttonStates[i]);

			dos.writeByte(Assets.soundSetting);
			dos.writeByte(Assets.musicSetting);
			
			data = baos.toByteArray();

			// If there is already info on record,
			// delete first, then write.
			if (hasRecords("dcRms_sms")) {
				deleteStore("dcRms_sms");
				rs = RecordStore.openRecordStore("dcRms_sms", true);
				rs.addRecord(data, 0, data.length);
				closeStore();
				rs = null;
			} else {
				rs = RecordStore.openRecordStore("dcRms_sms", true);
				rs.addRecord(data, 0, data.length);
				closeStore();
				rs = null;
			}

			dos.close();
			baos.close();
			data = null;
			dos = null;
			baos = null;
			System.gc();

		} catch (NullPointerException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Reads progress first, then settings. An empty progress store makes nextRecordId throw, which
	 * is caught and printed, so nothing is loaded from either store. A record with no data makes
	 * getRecord return null and the method stops before the settings store.
	 */
	public final void loadGame() {
		try {
			rs = RecordStore.openRecordStore("dcRms_sms", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int id = re.nextRecordId();
			data = rs.getRecord(id);
			if(data==null) return;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			GameProgress.maxProgress = dis.readInt();
			GameProgress.coins = dis.readInt();
			GameProgress.lives = dis.readInt();
			
			for(byte i=0;i-4<0;i++) {
				Assets.bestTimes[i] = dis.readInt();
				Assets.bestScores[i] = dis.readInt();
			}
			
			for (byte i = 0; i-3 < 0; i++) 
				Assets.bossProgress[i] = dis.readInt();
			
			// only index 3 of Assets.healthValues is stored.
			Assets.healthValues[3] = dis.readInt();
			
			for (byte i = 0; i-Assets.gaugeValues.length < 0; i++) 
				Assets.gaugeValues[i] = dis.readInt();
			for (byte i = 0; i-Assets.actionValues.length < 0; i++) 
				Assets.actionValues[i] = dis.readInt();
			for (byte i = 0; i-Assets.buttonStates.length < 0; i++) 
				Assets.buttonStates[i] = dis.readByte();

			Assets.soundSetting = dis.readByte();
			Assets.musicSetting = dis.readByte();
			
			bais.close();
			dis.close();
			data = null;
			closeStore();
			re.destroy();
			rs = null;
			bais = null;
			dis = null;
			re = null;
			System.gc();

			rs = RecordStore.openRecordStore("dcRms_sms_sms_"+1, true);
			re = rs.enumerateRecords(null, null, false);
			id = re.nextRecordId();
			data = rs.getRecord(id);
			if(data==null) return;
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			for (byte i = 0; i-4 < 0; i++) {
				Assets.unlocked[i] = dis.readBoolean();
				Assets.cleared[i] = dis.readBoolean();
			}
			Assets.tutorialDone = dis.readBoolean();
			Assets.helpShown = dis.readBoolean();
			Assets.endingSeen = dis.readBoolean();
			
			for (byte i = 0; i<4; i++) {
				Assets.lifeCounts[i] = dis.readByte();
				Assets.bombCounts[i] = dis.readByte();
			}
			for (byte i = 0; i<5; i++) 
				Assets.itemCounts[i] = dis.readByte();
			
			Assets.selectedLevel = dis.readByte();
			Assets.selectedItem = dis.readByte();

			bais.close();
			dis.close();
			data = null;
			closeStore();
			re.destroy();
			rs = null;
			bais = null;
			dis = null;
			re = null;
			System.gc();

		} catch (NullPointerException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Reads only maxProgress, the first int of the progress record.
	 */
	public final void loadProgress() {
		try {
			rs = RecordStore.openRecordStore("dcRms_sms", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int id = re.nextRecordId();
			data = rs.getRecord(id);
			if(data==null) return;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			GameProgress.maxProgress = dis.readInt();

			bais.close();
			dis.close();
			data = null;
			closeStore();
			re.destroy();
			rs = null;
			bais = null;
			dis = null;
			re = null;
			System.gc();

		} catch (NullPointerException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Failures, including a store that does not exist, are printed and otherwise ignored.
	 */
	private static void deleteStore(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * The null check lets callers close when no store was opened.
	 */
	private void closeStore() {
		try {
			if (rs == null)
				return;
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		}
	}
}
