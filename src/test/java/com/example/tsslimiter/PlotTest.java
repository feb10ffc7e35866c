/*
 * Checks the log screen's plot. Each record adds a point to each graph while plotting runs, and
 * start_stop pauses and resumes it. With nothing connected, the plot opens the device dialog. A
 * 34-byte record adds points only to the graphs its bytes cover. Expected values are read straight
 * from the bytes the limiter last notified.
 */
package com.example.tsslimiter;

import com.example.tsslimiter.Constants.constants.Services;
import com.example.tsslimiter.Utils.Utils;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlotTest extends WithApp {

    @SuppressWarnings("unchecked")
    private List<DataPointInterface> points(int graph) {
        GraphView view = activity.findViewById(graph);
        List<DataPointInterface> points = new ArrayList<>();
        // A graph with no series yet counts as zero points instead of failing the cast below.
        if (view.getSeries().isEmpty()) return points;
        LineGraphSeries<DataPoint> series = (LineGraphSeries<DataPoint>) view.getSeries().get(0);
        // Reading getValues over the whole x range returns every point of the first series in
        // order.
        for (Iterator<DataPoint> i = series.getValues(series.getLowestValueX(), series.getHighestValueX()); i.hasNext(); )
            points.add(i.next());
        return points;
    }

    private static float at(byte[] record, int offset) {
        // Floats are little-endian; the tests read current at offset 8 and voltage at offset 4.
        return ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
    }

    private Limiter openPlot() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        click(R.id.navigation_log);
        click(R.id.plot);
        return limiter;
    }

    @Test
    public void eachRecordAddsAPointUntilStopped() {
        Limiter limiter = openPlot();
        Phone.run(1000);
        byte[] record = limiter.notified;
        assertEquals(1, points(R.id.current_p).size());
        assertEquals(at(record, 8), points(R.id.current_p).get(0).getY(), 1e-6);
        assertEquals(at(record, 4), points(R.id.voltage).get(0).getY(), 1e-6);

        Phone.run(2000);
        assertEquals(3, points(R.id.current_p).size());
        assertEquals(at(limiter.notified, 4), points(R.id.voltage).get(2).getY(), 1e-6);

        // Stopping keeps the count at 3 over two seconds; starting again adds one point in the
        // next second, on both the current and the voltage graph.
        click(R.id.start_stop);
        Phone.run(2000);
        assertEquals(3, points(R.id.current_p).size());
        click(R.id.start_stop);
        Phone.run(1000);
        assertEquals(4, points(R.id.current_p).size());
        assertEquals(4, points(R.id.voltage).size());
    }

    @Test
    public void plotWithoutAConnectionOpensTheDeviceDialog() {
        click(R.id.navigation_log);
        click(R.id.plot);
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.device_list) != null);
    }

    @Test
    public void energyInWattHoursAndAShortRecordLeavesTheGraphsItLacksAlone() {
        openPlot();
        // 34 bytes cover current at offset 8 and energy at offset 20, where 7200 plots as 2. The
        // rpm, speed and extTemp1 graphs must stay empty.
        byte[] record = new byte[34];
        ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).putFloat(8, 3f).putFloat(20, 7200f);
        Utils.BLEDataHandler(record, Services.RTPLOT);
        Phone.run(0);
        assertEquals(3, points(R.id.current_p).get(0).getY(), 1e-6);
        assertEquals(2, points(R.id.energy).get(0).getY(), 1e-6);
        // energyConsumption still gets its one point from this short record.
        assertEquals(1, points(R.id.energyConsumption).size());
        assertEquals(0, points(R.id.rpm).size());
        assertEquals(0, points(R.id.speed).size());
        assertEquals(0, points(R.id.extTemp1).size());
    }
}
