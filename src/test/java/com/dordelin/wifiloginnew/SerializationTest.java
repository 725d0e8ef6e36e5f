/*
 * Checks that saved settings still import after the serialVersionUID of UPSetting changes.
 * oldBackup serializes a UPSetting, overwrites the eight-byte UID that follows the class name in
 * the stream, and Base64-encodes the result. The tests pass that to the store's list decoder and
 * to the field-by-field reader, then compare the six fields as joined by describe.
 */
package com.dordelin.wifiloginnew;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SerializationTest {

    static String describe(UPSetting s) {
        // Plain concatenation turns a null field into the text null, so the second test's expected
        // empty parts prove that the reader gave empty strings.
        return s.WiFiName + "|" + s.UserName + "|" + s.PassWD + "|" + s.ThridLine + "|" + s.FourthLine + "|" + s.Script;
    }

    /**
     * A backup written by a version of the app whose UPSetting had another serialVersionUID.
     */
    static String oldBackup(UPSetting setting) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(setting);
        out.close();
        byte[] data = bytes.toByteArray();
        byte[] name = UPSetting.class.getName().getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            // In the stream's class descriptor, the class name is followed directly by the
            // serialVersionUID, so the first match marks where the UID's eight bytes start.
            // copyOfRange pads with zeros past the end, so the search never throws near the last
            // bytes.
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + name.length), name)) {
                // ByteBuffer is big-endian by default, so this writes the long value 1 over the
                // UID in the same byte order the stream uses.
                ByteBuffer.wrap(data, i + name.length, 8).putLong(1L);
                break;
            }
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    @Test
    public void aBackupOfAnOlderVersionStillImports() throws Exception {
        UPSetting old = new UPSetting("Cafe", "bob", "pw", "3rd", "4th", "go();");
        // decodeSettings is given the backup with a tilde appended and must still accept the
        // changed UID, yielding the original values as its first entry.
        List<UPSetting> imported = SavedSettingListActivity.SettingStore.decodeSettings(oldBackup(old) + "~");
        assertEquals(describe(old), describe(imported.get(0)));
    }

    @Test
    public void readingFieldByFieldGivesEmptyTextForMissingValues() throws Exception {
        UPSetting old = new UPSetting("Cafe", "bob", null, null, "4th", null);
        UPSetting read = WifiLoginUtils.SerializationHelper.deserializeSettings(oldBackup(old));
        assertEquals("Cafe|bob|||4th|", describe(read));
    }
}
