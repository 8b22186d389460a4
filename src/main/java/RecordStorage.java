/*
 * Saves and loads game state in two MIDP record stores, one for progress and one for settings,
 * each built with a DataOutputStream over a byte array. Saving checks hasRecords, deletes any
 * existing store and recreates it before adding the new record. Loading opens a store, takes its
 * first enumerated record and decodes it field by field, so the read order must match the write
 * order exactly. The rs and data fields are scratch state shared between each method and
 * closeStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	
	/**
	 * Holds the store that is currently open and is closed through closeStore; the methods reset
	 * it to null once they are done.
	 */
	private RecordStore rs = null;
	private byte[] data;
	
	/**
	 * Opens with create set to true, so asking about a missing store creates an empty one and
	 * returns false. The store is closed before returning, which the save methods rely on because
	 * MIDP will not delete a store that is still open.
	 */
	public final boolean hasRecords(String recordName) {
		boolean hasRecords = false;

		try {
			rs = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			hasRecords = re.hasNextElement();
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
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Settings layout, read back by loadGame in this order: 8 booleans for the four
			// extended/unlimited pairs, 3 flag booleans, 8 step bytes, 5 offer bytes, then
			// unlockStep and reviveStep, 26 bytes in all.
			for (byte i = 0; i-4 < 0; i++) {
				dos.writeBoolean(Assets.extended[i]);
				dos.writeBoolean(Assets.unlimited[i]);
			}
			
			dos.writeBoolean(Assets.fullVersion);
			dos.writeBoolean(Assets.doubleExp);
			dos.writeBoolean(Assets.allStagesOpen);
			
			for (byte i = 0; i-4 < 0; i++) {
				dos.writeByte(Assets.extendSteps[i]);
				dos.writeByte(Assets.unlimitSteps[i]);
			}
			for (byte i = 0; i-5 < 0; i++) {
				dos.writeByte(Assets.offerSteps[i]);
			}
			
			dos.writeByte(Assets.unlockStep);
			dos.writeByte(Assets.reviveStep);

			data = baos.toByteArray();

			// If there is already info on record,
			// delete first, then write.
			if (hasRecords("dcRms_sms_sms_"+1)) {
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
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// maxProgress must stay first, because loadProgress reads only this leading int and
			// ignores the rest.
			dos.writeInt(GameProgress.maxProgress);
			dos.writeInt(GameProgress.experience);
			dos.writeInt(GameProgress.unlockedStage);
			
			// The fixed part is 15 ints: 3 header, 8 level/progress, 3 stat bonus and 1 stat
			// value. The array loops after it depend on the lengths of the Assets arrays, which
			// must be the same when loading.
			for (byte i = 0; i-4 < 0; i++) {
				dos.writeInt(Assets.levels[i]);
				dos.writeInt(Assets.progress[i]);
			}
			
			for (byte i = 0; i-3 < 0; i++) 
				dos.writeInt(Assets.statBonus[i]);
			
			// only index 3 of Assets.statValues is stored.
			dos.writeInt(Assets.statValues[3]);
			
			for (byte i = 0; i-Assets.materials.length < 0; i++) 
				dos.writeInt(Assets.materials[i]);
			for (byte i = 0; i-Assets.itemCounts.length < 0; i++) 
				dos.writeInt(Assets.itemCounts[i]);
			for (byte i = 0; i-Assets.ownedGems.length < 0; i++) 
				dos.writeByte(Assets.ownedGems[i]);

			dos.writeByte(Assets.equippedGem);
			dos.writeByte(Assets.weaponLevel);
			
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
	 * getRecord return null and the method stops before the settings store. Either way the store
	 * still open is closed on the way out.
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

			// Fields are read in saveProgress's write order. A shorter record ends in an
			// EOFException, caught as IOException, and the fields read before it stay assigned.
			GameProgress.maxProgress = dis.readInt();
			GameProgress.experience = dis.readInt();
			GameProgress.unlockedStage = dis.readInt();
			
			for(byte i=0;i-4<0;i++) {
				Assets.levels[i] = dis.readInt();
				Assets.progress[i] = dis.readInt();
			}
			
			for (byte i = 0; i-3 < 0; i++) 
				Assets.statBonus[i] = dis.readInt();
			
			// only index 3 of Assets.statValues is stored.
			Assets.statValues[3] = dis.readInt();
			
			for (byte i = 0; i-Assets.materials.length < 0; i++) 
				Assets.materials[i] = dis.readInt();
			for (byte i = 0; i-Assets.itemCounts.length < 0; i++) 
				Assets.itemCounts[i] = dis.readInt();
			for (byte i = 0; i-Assets.ownedGems.length < 0; i++) 
				Assets.ownedGems[i] = dis.readByte();

			Assets.equippedGem = dis.readByte();
			Assets.weaponLevel = dis.readByte();
			
			bais.close();
			dis.close();
			data = null;
			// The progress store is closed and rs cleared before the settings store is opened into
			// the same field.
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

			// Mirrors saveSettings's write order, with the same fixed counts of 4 and 5.
			for (byte i = 0; i-4 < 0; i++) {
				Assets.extended[i] = dis.readBoolean();
				Assets.unlimited[i] = dis.readBoolean();
			}
			Assets.fullVersion = dis.readBoolean();
			Assets.doubleExp = dis.readBoolean();
			Assets.allStagesOpen = dis.readBoolean();
			
			for (byte i = 0; i<4; i++) {
				Assets.extendSteps[i] = dis.readByte();
				Assets.unlimitSteps[i] = dis.readByte();
			}
			for (byte i = 0; i<5; i++) 
				Assets.offerSteps[i] = dis.readByte();
			
			Assets.unlockStep = dis.readByte();
			Assets.reviveStep = dis.readByte();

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
		} finally {
			// Closes whichever store is still open when the body returned early or threw; after a
			// normal finish rs is null and closeStore does nothing.
			closeStore();
		}
	}
	
	/**
	 * Reads only the leading maxProgress int from the progress record. An empty store makes
	 * nextRecordId throw a RecordStoreException, which is caught and printed, and maxProgress is
	 * left unchanged.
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
		} finally {
			closeStore();
		}
	}
	
	/**
	 * A failed delete, for example on a store that is still open, is printed rather than thrown,
	 * so the caller carries on to open the store and add its record.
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
	 * Returns quietly when rs is null, so the finally blocks can call it after the body has
	 * already closed the store.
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
