/*
 * Checks the scanner table that DeviceScanUtility fills from adverts. There is one row per
 * limiter, and its cells are keyed by cell name plus address. Later adverts update the values, and
 * status and fault flags come from the manufacturer data. Short, empty or unknown adverts leave
 * the row blank. The last two tests build rows directly with Utils.CreateRow and UpdateRow at a
 * fixed RSSI of -60.
 */
package com.example.tsslimiter;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.tsslimiter.Utils.Utils;

import org.junit.Test;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScannerTest extends WithApp {
    private static final String FIRST = "C0:FF:EE:00:00:01", SECOND = "C0:FF:EE:00:00:02";

    private static String cell(View row, String name, String mac) {
        // Cell ids are the hashCode of the cell name followed by the address; the row itself is
        // found by the address's hashCode.
        return ((TextView) row.findViewById((name + mac).hashCode())).getText().toString();
    }

    @Test
    public void aRowPerLimiterFilledAndUpdatedFromItsAdverts() {
        Limiter first = limiter(FIRST, "Limiter-1");
        connect();
        Limiter second = new Limiter(SECOND, "Limiter-2", "Ben Cole", 70002, 77);
        second.advertise();
        click(R.id.dev_scanner);
        Phone.run(1000);
        TableLayout table = activity.findViewById(R.id.scanner);
        // There are two rows, one per limiter, even though the first limiter is also connected.
        assertEquals(2, table.getChildCount());
        View row = table.findViewById(FIRST.hashCode());
        assertEquals("GBR1-1234", cell(row, "reg_num", FIRST));
        assertEquals("70001", cell(row, "unique_id", FIRST));
        assertEquals("Anna Berg", cell(row, "user_name", FIRST));
        assertEquals("Ready", cell(row, "status", FIRST));
        assertEquals("Ben Cole", cell(table.findViewById(SECOND.hashCode()), "user_name", SECOND));

        first.race = true;
        // A second later, the same row view shows Race, the versions and the voltage from a later
        // advert.
        Phone.run(1000);
        assertEquals(2, table.getChildCount());
        assertEquals("Race", cell(row, "status", FIRST));
        assertEquals("1.0.2", cell(row, "hardware_ver", FIRST));
        assertEquals("02.05", cell(row, "firmware_ver", FIRST));
        assertTrue(cell(row, "voltage", FIRST).matches("8\\.\\d{3}V"));

        // The connect dialog's scan timed out 10 s after Connect; the scanner's own scan goes on.
        Phone.run(8000);
        // The change back to Ready shows the row is still being updated at this point.
        first.race = false;
        Phone.run(1000);
        assertEquals("Ready", cell(row, "status", FIRST));
    }

    /**
     * The same advert goes to both DecodeAdvData and UpdateRow, so the row is built from those
     * bytes alone.
     */
    private TableRow row(byte[] advert) {
        TableRow row = Utils.CreateRow(activity, FIRST);
        Utils.UpdateRow(row, -60, advert, Utils.DecodeAdvData(advert), FIRST);
        return row;
    }

    @Test
    public void statusBitsAndErrorFlags() {
        Limiter limiter = new Limiter(FIRST, "Limiter-1", "Anna Berg", 70001, 1234);
        assertEquals("Ready", cell(row(limiter.manufacturerData(1)), "status", FIRST));
        limiter.race = true;
        assertEquals("Race", cell(row(limiter.manufacturerData(1)), "status", FIRST));
        limiter.race = false;
        // error alone shows Error. With limited also set, Limited wins, while self_test and
        // start_overvolt stay OK.
        limiter.error = true;
        assertEquals("Error", cell(row(limiter.manufacturerData(1)), "status", FIRST));
        limiter.limited = true;
        TableRow row = row(limiter.manufacturerData(1));
        assertEquals("Limited", cell(row, "status", FIRST));
        assertEquals("OK", cell(row, "self_test", FIRST));
        assertEquals("OK", cell(row, "start_overvolt", FIRST));

        // With faults set to 0x1D and both voltage flags on, each of the six flag cells reads
        // error!.
        limiter.faults = 0x1D;
        limiter.startOvervolt = true;
        limiter.endUndervolt = true;
        row = row(limiter.manufacturerData(1));
        for (String flag : new String[]{"self_test", "CalSt", "VR", "CR", "start_overvolt", "end_undervolt"})
            assertEquals(flag, "error!", cell(row, flag, FIRST));
    }

    @Test
    public void shortEmptyAndUnknownAdvertsLeaveTheRowAlone() {
        Limiter limiter = new Limiter(FIRST, "Limiter-1", "Anna Berg", 70001, 1234);
        byte[] status = limiter.manufacturerData(1);
        // Cut to 11 bytes, the advert leaves status and hardware_ver empty.
        TableRow row = row(java.util.Arrays.copyOf(status, 11));
        assertEquals("", cell(row, "status", FIRST));
        assertEquals("", cell(row, "hardware_ver", FIRST));

        // An empty advert still fills RSSI and Address, which come from the arguments and not from
        // the bytes.
        row = row(new byte[0]);
        assertEquals("-60", cell(row, "RSSI", FIRST));
        assertEquals(FIRST, cell(row, "Address", FIRST));
        assertEquals("", cell(row, "reg_num", FIRST));

        // A 12-byte advert that the code does not recognise leaves status and reg_num empty.
        row = row(new byte[]{9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        assertEquals("", cell(row, "status", FIRST));
        assertEquals("", cell(row, "reg_num", FIRST));
    }
}
