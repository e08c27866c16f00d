/*
 * Keeps game settings and per-track records in the MIDP record store named MOTO2010; the load and
 * read methods create it and fill it with defaults when it is empty. Record 1 holds an eight-byte
 * settings array. readByte and writeByte read and change it one byte at a time, and the named
 * getters and setters wrap them. After it come two records per track for the best-time initials
 * and time, then two per track for the high-score initials and score. Each method opens the store,
 * works on it and closes it again.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    public static String lastError="";

    /**
     * Keeps only the low eight bits of each char, so only characters up to 127 come back unchanged
     * through bytesToString.
     */
    private static final byte[] toBytes(String s) {
        int l=s.length();
        byte[] data=new byte[l];
        for(int i=0;i<l;i++){
            data[i]=(byte) s.charAt(i);
        }
        return data;
    }


    /**
     * Fills a new store with the settings record, then a name and time record
     * per track, then a name and score record per track.
     */
    private static final void initStore(RecordStore store) {
        try {
            
            // Default settings: sound flag 0 at byte 0, vibration 0 at byte 1, music volume 5 at
            // byte 2, unlocked tracks 1 at byte 6 and bubble types 0 at byte 7.
            byte[] config = { (byte) 0, (byte) 0, (byte)5, (byte)0, (byte)0, (byte)1, (byte)1, (byte)0};    
            store.addRecord(config, 0, config.length);
           
            byte[] initials=toBytes("aaa");
            byte[] time={(byte) 59, (byte) 59, (byte) 99};
            // Record IDs start at 1. With 5 tracks this loop adds IDs 2 to 11, alternating
            // initials and time, each time set to 59 minutes, 59 seconds and 99 hundredths.
            for (int n = 0; n < RaceTrack.getTrackCount(); n++) {
                store.addRecord(initials,0,initials.length);
                store.addRecord(time,0,time.length);
            }
            byte[] score=toBytes("100");
            // The high-score pairs follow. With 5 tracks they take IDs 12 to 21, and each score
            // starts at 100.
            for (int i = 0; i < RaceTrack.getTrackCount(); i++) {
                store.addRecord(initials, 0, initials.length);
                store.addRecord(score, 0, score.length);
            }
        } catch (RecordStoreException e) {
            lastError=e.toString().substring(25);
            e.printStackTrace();
        }
    }

    public static final void loadBestTime(int trackIndex, Timer best) {
        RecordStore store = null;
        // The score is cleared before the store is opened, so it stays zero even when the read
        // fails.
        best.setScore(0);
        try {
            store = RecordStore.openRecordStore("MOTO2010", true);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }

            // Track 0 reads its initials from record 2 and its time from record 3, matching the
            // layout built by initStore.
            byte[] bytes = store.getRecord(trackIndex * 2 + 1 + 1);
            String label = bytesToString(bytes);
            bytes = store.getRecord(trackIndex * 2 + 2 + 1);

            best.setLabel(label);

           
                best.setMinutes(bytes[0]);
                best.setSeconds(bytes[1]);
                best.setCentis(bytes[2]);

        } catch (Exception e) {
        }
        closeStore(store);

    }

    public static final void saveBestTime(int trackIndex, Timer best) {
        RecordStore store = null;
        try {
            // The store is opened without creating it. If it is missing, the exception is caught
            // and nothing is saved.
            store = RecordStore.openRecordStore("MOTO2010", false);
            byte[] record = toBytes(best.getLabel());
            // Minutes, seconds and hundredths are each cast to one byte.
            byte[] data = { (byte) best.getMinutes(),(byte) best.getSeconds(), (byte) best.getCentis() };
            store.setRecord(trackIndex * 2 + 1 + 1, record, 0, record.length);
                record = data;
            store.setRecord(trackIndex * 2 + 2 + 1, record,
                    0, record.length);
        } catch (RecordStoreException re) {
        }
        closeStore(store);
    }
    
    public static final void loadHighScore(int trackIndex, Timer best) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", true);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }

            // Skips past the best-time block. With 5 tracks, track 1 reads its initials from
            // record 14 and its score from record 15.
            byte[] bytes = store.getRecord(RaceTrack.getTrackCount()*2 + trackIndex*2 + 1 + 1);
            byte[] score = store.getRecord(RaceTrack.getTrackCount()*2 + trackIndex*2 + 2 +1);
            
            best.setLabel(bytesToString(bytes));

                // The score is stored as decimal text, and a value that fails to parse is caught
                // like any other error.
                best.setScore(Integer.parseInt(bytesToString(score)));

        } catch (Exception e) {
        }
        closeStore(store);

    }

    public static final void saveHighScore(int trackIndex, Timer best) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", false);
            byte[] record = toBytes(best.getLabel());
            byte[] data = toBytes(""+best.getScore());
            store.setRecord(RaceTrack.getTrackCount()*2 + trackIndex*2 + 1 + 1, record, 0,record.length);
                record = data;
            store.setRecord(RaceTrack.getTrackCount()*2 + trackIndex*2 + 2 + 1, record,0, record.length);
        } catch (RecordStoreException re) {
        }
        closeStore(store);
    }

    private static final String bytesToString(byte[] bytes) {
        String d = "";
        int expected = bytes.length;
        // An empty record gives an empty string.
        if (expected > 0) {
            StringBuffer buffer = new StringBuffer(expected);
            for (int i = 0; i < expected; i++) {
                buffer.append((char) bytes[i]);
            }
            d = buffer.toString();
        }
        return d;
    }

    private static final void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public static final int readByte(int i) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", true);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }
            byte[]b = store.getRecord(1);
            closeStore(store);

            // The byte is sign-extended, so stored values above 127 read back negative.
            return(b[i]);
        } catch (RecordStoreException re) {
            // On a store error the message is kept in lastError and 1 is returned.
            lastError=re.toString();

        }
        closeStore(store);   
        return 1;
    }

    public static final int getSoundFlag() {

        return (readByte(0) );
        
    }

    public static final int getMusicVolume() {
        return (readByte(2) );
        
    }

    public static final int getVibration() {
        return (readByte(1) );
        
    }

    public static final void setSoundFlag(int status) {
        writeByte(0, (byte)status);
    }

    public static final void setMusicVolume(int i) {
        writeByte(2, (byte)i);
    }
    
    public static final void writeByte(int index, byte value) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", false);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }

            // The whole settings record is read, one byte is replaced, and the record is written
            // back, so the other settings keep their values.
            byte[] config = store.getRecord(1);
            config[index] = value;
           
            store.setRecord(1, config, 0, config.length);
        } catch (RecordStoreException re) {

        }

        closeStore(store);
    }

    public static final void setVibration(int i) {
        writeByte(1, (byte)i);
    }

    public static final int getUnlockedTracks() {
        return (readByte(6) );
    }

    public static final int getBubbleTypes() {
        return (readByte(7) );
    }
    
    public static final void setUnlockedTracks(int value){
        writeByte(6, (byte)value);
    }
    
    public static final void setBubbleTypes(int value){
        writeByte(7,(byte) value );
    }
}
