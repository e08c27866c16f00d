import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private static boolean verbose = false;
    public static String lastError="";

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
            
            byte[] config = { (byte) 0, (byte) 0, (byte)5, (byte)0, (byte)0, (byte)1, (byte)1, (byte)0};    
            store.addRecord(config, 0, config.length);
           
            byte[] track=null;
            
            byte[] lap=toBytes("aaa");
            byte[] time={(byte) 59, (byte) 59, (byte) 99};
            for (int n = 0; n < RaceTrack.getTrackCount(); n++) {
                store.addRecord(lap,0,lap.length);
                store.addRecord(time,0,time.length);
            }
            track=toBytes("aaa");
            lap=toBytes("100");
            for (int i = 0; i < RaceTrack.getTrackCount(); i++) {
                store.addRecord(track, 0, track.length);
                store.addRecord(lap, 0, lap.length);
            }
        } catch (RecordStoreException e) {
            lastError=e.toString().substring(25);
            e.printStackTrace();
        }
    }

    public static final void loadProfile(int profileNumber, Timer lapTime) {
        RecordStore store = null;
        lapTime.setRemaining(0);
        try {
            new StringBuffer().append("open rs ").append(verbose).toString();
            store = RecordStore.openRecordStore("MOTO2010", true);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }

            byte[] bytes = store.getRecord(profileNumber * 2 + 1 + 1);
            String a = bytesToString(bytes);
            bytes = store.getRecord(profileNumber * 2 + 2 + 1);

            lapTime.setLabel(a);

           
                lapTime.setMinutes(bytes[0]);
                lapTime.setSeconds(bytes[1]);
                lapTime.setCentis(bytes[2]);

        } catch (Exception e) {
        }
        closeStore(store);

    }

    public static final void saveProfile(int profileNumber, Timer restoreValues) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", false);
            byte[] record = toBytes(restoreValues.getLabel());
            byte[] data = { (byte) restoreValues.getMinutes(),(byte) restoreValues.getSeconds(), (byte) restoreValues.getCentis() };
            store.setRecord(profileNumber * 2 + 1 + 1, record, 0, record.length);
                record = data;
            store.setRecord(profileNumber * 2 + 2 + 1, record,
                    0, record.length);
        } catch (RecordStoreException re) {
        }
        closeStore(store);
    }
    
    public static final void loadHighScore(int highScoreNumber, Timer restoreValues) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", true);

            // Fill a new store with default values.
            if (store.getNumRecords() == 0) {
                initStore(store);
            }

            byte[] bytes = store.getRecord(RaceTrack.getTrackCount()*2 + highScoreNumber*2 + 1 + 1);
            byte[] score = store.getRecord(RaceTrack.getTrackCount()*2 + highScoreNumber*2 + 2 +1);
            
            restoreValues.setLabel(bytesToString(bytes));

                restoreValues.setRemaining(Integer.parseInt(bytesToString(score)));

        } catch (Exception e) {
        }
        closeStore(store);

    }

    public static final void saveHighScore(int profileNumber, Timer restoreValues) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MOTO2010", false);
            byte[] record = toBytes(restoreValues.getLabel());
            byte[] data = toBytes(""+restoreValues.getRemaining());
            store.setRecord(RaceTrack.getTrackCount()*2 + profileNumber*2 + 1 + 1, record, 0,record.length);
                record = data;
            store.setRecord(RaceTrack.getTrackCount()*2 + profileNumber*2 + 2 + 1, record,0, record.length);
        } catch (RecordStoreException re) {
        }
        closeStore(store);
    }

    private static final String bytesToString(byte[] bytes) {
        String d = "";
        int expected = bytes.length;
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

            return(b[i]);
        } catch (RecordStoreException re) {
            lastError=re.toString();

        }
        closeStore(store);   
        return 1;
    }

    public static final int getSoundFlag() {

        return (readByte(0) );
        
    }

    public static final int getSpeedLevel() {
        return (readByte(2) );
        
    }

    public static final int getControlMode() {
        return (readByte(1) );
        
    }

    public static final void setSoundFlag(int status) {
        writeByte(0, (byte)status);
    }

    public static final void setSpeedLevel(int i) {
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

            byte[] temp = store.getRecord(1);
            temp[index] = value;
           
            store.setRecord(1, temp, 0, temp.length);
        } catch (RecordStoreException re) {

        }

        closeStore(store);
    }

    public static final void setControlMode(int i) {
        writeByte(1, (byte)i);
    }

    public static final int getDifficulty() {
        return (readByte(6) );
    }

    public static final int getTheme() {
        return (readByte(7) );
    }
    
    public static final void setDifficulty(int value){
        writeByte(6, (byte)value);
    }
    
    public static final void setTheme(int value){
        writeByte(7,(byte) value );
    }
}
