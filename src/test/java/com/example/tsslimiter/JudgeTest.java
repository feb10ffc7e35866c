/*
 * Checks the Judge screen. It reads the competitor details on connect and refreshes the live
 * values each second. It also checks that a 32-byte name is shown whole, the order in which status
 * flags win, and how energy and time are shown from a 68-byte record fed straight to
 * BLEDataHandler.
 */
package com.example.tsslimiter;

import com.example.tsslimiter.Constants.constants.Services;
import com.example.tsslimiter.Utils.Utils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class JudgeTest extends WithApp {

    @Test
    public void showsTheCompetitorThenLiveValuesEachSecond() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        assertEquals("Anna Berg", text(R.id.username));
        assertEquals("GBR1 1234", text(R.id.RegNum));
        assertEquals("Ready", text(R.id.realtime_status));
        String time = text(R.id.time_ms), voltage = text(R.id.voltage);

        // Setting race changes the next records, so both time and voltage must differ two seconds
        // later.
        limiter.race = true;
        Phone.run(2000);
        assertNotEquals(time, text(R.id.time_ms));
        assertNotEquals(voltage, text(R.id.voltage));
        assertEquals("Race", text(R.id.realtime_status));
    }

    @Test
    public void aNameFillingAllThirtyTwoBytesIsShownWhole() {
        // 32 characters fill the name field completely, with no NUL left to end it.
        String name = "Alexandra Montgomery-Whitfield J";
        new Limiter("C0:FF:EE:00:00:01", "Limiter-1", name, 70001, 1234).advertise();
        connect();
        assertEquals(name, text(R.id.username));
    }

    private String status(Limiter limiter) {
        // Feeds the limiter's current record straight to the handler as RTVIEW, so no connection
        // is needed.
        Utils.BLEDataHandler(limiter.record(), Services.RTVIEW);
        Phone.run(0);
        return text(R.id.realtime_status);
    }

    /**
     * Each flag is set on top of the earlier ones, so each step shows that the new flag outranks
     * all before it: Limiting complete, then Limited, Rampdown, Race and Ready.
     */
    @Test
    public void statusFlagsInOrderOfPrecedence() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        assertEquals("Ready", status(limiter));
        limiter.race = true;
        assertEquals("Race", status(limiter));
        limiter.rampdown = true;
        assertEquals("Rampdown", status(limiter));
        limiter.limited = true;
        assertEquals("Limited", status(limiter));
        limiter.done = true;
        assertEquals("Limiting complete", status(limiter));
    }

    @Test
    public void energyInWattHoursAndTimeAsSecondsCommaMilliseconds() {
        byte[] record = new byte[68];
        // Offset 0 holds 61005 ms, shown as 61,005. Offset 20 holds 7200, shown as 2.000, which
        // matches dividing by 3600.
        ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 61005).putFloat(20, 7200f);
        Utils.BLEDataHandler(record, Services.RTVIEW);
        Phone.run(0);
        assertEquals("2.000", text(R.id.energy));
        assertEquals("61,005", text(R.id.time_ms));
    }
}
