/*
 * Converts raw BLE payloads into screen text, chart points and scan-table cells, and builds the
 * settings payload sent back. BLEServiceHandler picks a GATT service and characteristic for a
 * constants.Services value, and ReadCharacteristic turns on notifications and starts a read.
 * BLEDataHandler takes bytes tagged with the same Services value and writes fields at fixed
 * offsets into views of the activity held by Single, always inside runOnUiThread. UpdateRow fills
 * a row made by CreateRow, whose cell ids are hash codes of a prefix plus the MAC, and rebuilds a
 * name split over three packets that are cached in DeviceScanUtility. Multi-byte fields are
 * little-endian: floats are read through ByteBuffer and integers through getUInt16/getUInt32 or
 * hex-string joins, and getSettings writes the same layout back using reverse.
 */
package com.example.tsslimiter.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Services.RTService;
import com.example.tsslimiter.Single;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static helpers with no fields of their own; the state they read and write lives in
 * Single.INSTANCE, DeviceScanUtility.INSTANCE and the views they look up.
 */
public class Utils {

        /**
         * Decodes one payload according to service. View work goes through runOnUiThread, which
         * runs the lambda at once on the UI thread and otherwise queues it, and the lambda keeps a
         * reference to data, so the caller must not refill that array afterwards. LOGGER and DFU
         * have no case here and are ignored.
         */
        public static void BLEDataHandler(final byte[] data, constants.Services service) {
            // Every handled case dereferences this activity, so Single must already hold one when
            // a payload arrives.
            final Activity activity = Single.INSTANCE.getActivity();
            switch (service) {
                case RTVIEWHEADER:
                    activity.runOnUiThread(() -> {

                        TextView name = activity.findViewById(R.id.username);
                        // The name occupies bytes 0..31. The whole header needs at least 70 bytes,
                        // because the registration line below reads index 69.
                        byte[] both = Arrays.copyOfRange(data, 0, 32);
                        int num = both.length;
                        // Cuts the name at the first zero byte. With no zero, all 32 bytes are
                        // kept.
                        for (int i = 0; i < both.length; i++) {
                            if (both[i] == 0) {
                                num = i;
                                break;
                            }
                        }

                        byte[] both_ = new byte[num];
                        System.arraycopy(both, 0, both_, 0, num);
                        // Decoded with the platform default charset, unlike the scan-row name,
                        // which is decoded as UTF-8.
                        name.setText(new String(both_));


                        TextView RegNum = activity.findViewById(R.id.RegNum);


                        // Bytes 64..67 become text, followed by a space and a little-endian uint16
                        // from 68..69. %02X applied to a Byte prints negative values as two
                        // unsigned hex digits, so data[69]=0x01 and data[68]=0xF4 give "01F4",
                        // which parses to 500.
                        RegNum.setText(new String(Arrays.copyOfRange(data, 64, 68)) + " " + Long.parseLong(String.format("%02X%02X", data[69], data[68]), 16));
                    });
                    // These run on the calling thread right after the UI work is posted, so the
                    // next service request and the RTService start do not wait for the header
                    // views to be filled.
                    DeviceScanUtility.INSTANCE.GetUserServices(constants.Services.RTVIEW);

                    // If RTService is already running, Android hands it another start command
                    // instead of creating a second instance.
                    activity.startService(new Intent(Single.INSTANCE.getContext(), RTService.class));
                    break;
                case RTVIEW:
                    // Only views found in the current layout are filled, so one payload serves any
                    // screen. Offsets 0..47 are read without a length check, and the status read
                    // needs at least 68 bytes whenever realtime_status is present.
                    activity.runOnUiThread(() -> {
                        final TextView time_ms = activity.findViewById(R.id.time_ms);
                        // Uint32 in little-endian order, built by printing the bytes high first as
                        // hex. For bytes 0x39 0x30 0x00 0x00 it prints "00003039", which is 12345,
                        // shown as "12,345": whole units, a comma, then three zero-padded digits.
                        long l = Long.parseLong(String.format("%02X%02X%02X%02X", data[3], data[2], data[1], data[0]), 16);
                        if (time_ms != null)
                            time_ms.setText((l / 1000) + "," + String.format("%03d", l % 1000));


                        // Each float is four little-endian bytes at a fixed offset, printed with
                        // three decimals by convertToFloatString.
                        final TextView voltage = activity.findViewById(R.id.voltage);
                        if (voltage != null)
                            voltage.setText(convertToFloatString(new byte[]{data[4], data[5], data[6], data[7]}));
                        final TextView current = activity.findViewById(R.id.current);
                        if (current != null)
                            current.setText(convertToFloatString(new byte[]{data[8], data[9], data[10], data[11]}));
                        final TextView current_avg = activity.findViewById(R.id.current_avg);
                        if (current_avg != null)
                            current_avg.setText(convertToFloatString(new byte[]{data[12], data[13], data[14], data[15]}));
                        final TextView capacity = activity.findViewById(R.id.capacity);
                        if (capacity != null)
                            capacity.setText(convertToFloatString(new byte[]{data[16], data[17], data[18], data[19]}));
                        final TextView energy = activity.findViewById(R.id.energy);
                        // The raw float is divided by 3600 before formatting, so a raw value of
                        // 7200.0 shows as "2.000".
                        if (energy != null)
                            energy.setText(new DecimalFormat("#0.000").format(convertToFloat(new byte[]{data[20], data[21], data[22], data[23]}) / 3600));
                        final TextView temperature = activity.findViewById(R.id.temperature);
                        if (temperature != null)
                            temperature.setText(new DecimalFormat("#0.0").format(convertToFloat(new byte[]{data[24], data[25], data[26], data[27]})));
                        final TextView energyConsumption = activity.findViewById(R.id.energyConsumption);
                        if (energyConsumption != null)
                            energyConsumption.setText(convertToFloatString(new byte[]{data[28], data[29], data[30], data[31]}));


                        // Same unsigned little-endian join as time_ms, applied to bytes 32..35 and
                        // shown as an integer.
                        final TextView rpm = activity.findViewById(R.id.rpm);
                        if (rpm != null)
                            rpm.setText(Long.toString(Long.parseLong(String.format("%02X%02X%02X%02X", data[35], data[34], data[33], data[32]), 16)));

                        final TextView extTemp1 = activity.findViewById(R.id.extTemp1);
                        if (extTemp1 != null)
                            extTemp1.setText(new DecimalFormat("#0.0").format(convertToFloat(new byte[]{data[36], data[37], data[38], data[39]})));

                        final TextView extTemp2 = activity.findViewById(R.id.extTemp2);
                        if (extTemp2 != null)
                            extTemp2.setText(new DecimalFormat("#0.0").format(convertToFloat(new byte[]{data[40], data[41], data[42], data[43]})));

                        final TextView speed = activity.findViewById(R.id.speed);
                        if (speed != null)
                            speed.setText(new DecimalFormat("#0.0").format(convertToFloat(new byte[]{data[44], data[45], data[46], data[47]})));


                        // The reserved floats at 48..63 are optional. Each is shown only when
                        // data.length goes past its start offset, so a 48-byte payload stops after
                        // speed.
                        final TextView reserved_1 = activity.findViewById(R.id.reserved_1);
                        if (reserved_1 != null && data.length > 48)
                            reserved_1.setText(convertToFloatString(new byte[]{data[48], data[49], data[50], data[51]}));

                        final TextView reserved_2 = activity.findViewById(R.id.reserved_2);
                        if (reserved_2 != null && data.length > 52)
                            reserved_2.setText(convertToFloatString(new byte[]{data[52], data[53], data[54], data[55]}));

                        final TextView reserved_3 = activity.findViewById(R.id.reserved_3);
                        if (reserved_3 != null && data.length > 56)
                            reserved_3.setText(convertToFloatString(new byte[]{data[56], data[57], data[58], data[59]}));

                        final TextView reserved_4 = activity.findViewById(R.id.reserved_4);
                        if (reserved_4 != null && data.length > 60)
                            reserved_4.setText(convertToFloatString(new byte[]{data[60], data[61], data[62], data[63]}));


                        // Flag bytes are checked in priority order 67, 66, 65, 64, and the first
                        // one equal to 1 decides the text. If data[67]=1 and data[64]=1, the view
                        // shows "Limiting complete".
                        final TextView RealTimeStatus = activity.findViewById(R.id.realtime_status);
                        if (RealTimeStatus != null) {
                            if ((data[67] & 0xFF) == 1)
                                RealTimeStatus.setText("Limiting complete");
                            else if ((data[66] & 0xFF) == 1)
                                RealTimeStatus.setText("Limited");
                            else if ((data[65] & 0xFF) == 1)
                                RealTimeStatus.setText("Rampdown");
                            else if ((data[64] & 0xFF) == 1)
                                RealTimeStatus.setText("Race");
                            else RealTimeStatus.setText("Ready");
                        }
                    });
                    break;
                case RTPLOT:
                    // Each chart block runs the same steps: reuse the series already on the graph,
                    // or on first sight set up the viewport and either create a series or restore
                    // the one cached in DeviceScanUtility under a name key. It then appends one
                    // point and caches the series again, so points survive when the graph view is
                    // recreated.
                    activity.runOnUiThread(() -> {

                        // series is reset before each block. l is the shared x value: the current
                        // block sets it, and later blocks reuse it unless they restore a cached
                        // series.
                        LineGraphSeries<DataPoint> series = null;
                        double l = 0;

                        GraphView current = activity.findViewById(R.id.current_p);
                        // Sampled once for the outer guards. Several inner branches read
                        // GetPlotUpdate again, so a flag change during this run can still stop a
                        // series from being re-attached.
                        boolean upd = Single.INSTANCE.GetPlotUpdate();
                        // The current value sits at bytes 8..11, so the payload must be longer
                        // than 11.
                        if (current != null && upd && (data.length > 11)) {


                            DataPoint dataPoint;

                            // The first series on the graph is the one this code added earlier, so
                            // it is cast back to a DataPoint line series.
                            if (current.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) current.getSeries().get(0));
                                // The next x is one past the largest x so far. A series ending at
                                // x=41 makes this point, and the points of every later chart in
                                // this frame, land at x=42.
                                l = series.getHighestValueX() + 1;
                            }

                            // Uses l as it stands: 0 on a fresh graph, or the value from the line
                            // above.
                            dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[8], data[9], data[10], data[11]}));

                            if (current != null) {
                                if (series != null) {
                                    // The series is detached, extended, and attached again only
                                    // while plotting is still on. If the flag turned off, the
                                    // graph is left empty, but the series is still cached below.
                                    current.removeAllSeries();
                                    // scrollToEnd is false here because scrolling is done through
                                    // the viewport. 9999 caps the series length, so the oldest
                                    // points drop off once the series is full.
                                    series.appendData(dataPoint, false, 9999);
                                    if (current != null && Single.INSTANCE.GetPlotUpdate()) {
                                        current.addSeries(series);
                                        current.getViewport().scrollToEnd();

                                    }
                                } else {/**charts setup*/
                                    // Manual x bounds 0..100 with scaling and scrolling on give a
                                    // 100-point window that the user can pan and zoom.
                                    Viewport vp = current.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    current.setTitle("Current");


                                    // With nothing cached, a new series starts with the single
                                    // point at x=l (0 here).
                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("current") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        current.addSeries(series);
                                    } else {
                                        // A cached series from an earlier graph instance is
                                        // restored, and its highest x sets l, so numbering
                                        // continues instead of restarting at 0.
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("current");
                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[8], data[9], data[10], data[11]}));
                                        current.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (current != null && Single.INSTANCE.GetPlotUpdate()) {
                                            current.addSeries(series);
                                            current.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                // Caching after every append keeps the stored series current. A
                                // graph built later restores it through the else branch above.
                                DeviceScanUtility.INSTANCE.SetRTSeries("current", series);
                            }
                        }

                        // l is not reset, so voltage and the charts after it plot against the x
                        // computed by the current block.
                        series = null;
                        GraphView voltage = activity.findViewById(R.id.voltage);
                        // Voltage is read from bytes 4..7, so the payload must be longer than 7.
                        if (voltage != null && upd && (data.length > 7)) {
                            if (voltage.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) voltage.getSeries().get(0));

                            }


                            // If the current graph is absent in this layout, l is still 0 here
                            // unless an earlier restore branch changed it.
                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[4], data[5], data[6], data[7]}));

                            if (voltage != null) {
                                if (series != null) {
                                    voltage.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (voltage != null) {
                                        voltage.addSeries(series);
                                        voltage.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = voltage.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    voltage.setTitle("Voltage");

                                    // The key string must stay the same between the lookup and the
                                    // SetRTSeries call below; a different key starts a fresh
                                    // series.
                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("voltage") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        voltage.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("voltage");

                                        // A restored voltage series sets l from its own history,
                                        // and the charts after it then reuse that value.
                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[4], data[5], data[6], data[7]}));

                                        voltage.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (voltage != null && Single.INSTANCE.GetPlotUpdate()) {
                                            voltage.addSeries(series);
                                            voltage.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                // Stored under "voltage", matching the lookup key used above.
                                DeviceScanUtility.INSTANCE.SetRTSeries("voltage", series);

                            }
                        }

                        series = null;
                        GraphView energyConsumption = activity.findViewById(R.id.energyConsumption);
                        // Bytes 28..31 hold the value, so the payload must be longer than 31.
                        if (energyConsumption != null && upd && (data.length > 31)) {
                            if (energyConsumption.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) energyConsumption.getSeries().get(0));

                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[28], data[29], data[30], data[31]}));

                            if (energyConsumption != null) {
                                if (series != null) {
                                    energyConsumption.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (energyConsumption != null && Single.INSTANCE.GetPlotUpdate()) {
                                        energyConsumption.addSeries(series);
                                        energyConsumption.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = energyConsumption.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    energyConsumption.setTitle("Energy consumption");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("energyConsumption") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        energyConsumption.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("energyConsumption");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[28], data[29], data[30], data[31]}));
                                        energyConsumption.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (energyConsumption != null && Single.INSTANCE.GetPlotUpdate()) {
                                            energyConsumption.addSeries(series);
                                            energyConsumption.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("energyConsumption", series);

                            }
                        }

                        series = null;
                        GraphView energy = activity.findViewById(R.id.energy);
                        if (energy != null && upd && (data.length > 23)) {
                            if (energy.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) energy.getSeries().get(0));

                            }

                            // Plotted with the same divide-by-3600 scaling as the energy text in
                            // RTVIEW.
                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[20], data[21], data[22], data[23]}) / 3600);

                            if (energy != null) {
                                if (series != null) {
                                    energy.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (energy != null) {
                                        energy.addSeries(series);
                                        energy.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = energy.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    energy.setTitle("Energy");

                                    // Cached under "energy_g", a different key from the view name,
                                    // and both lookup and store use it.
                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("energy_g") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        energy.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("energy_g");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[20], data[21], data[22], data[23]}) / 3600);
                                        energy.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (energy != null && Single.INSTANCE.GetPlotUpdate()) {
                                            energy.addSeries(series);
                                            energy.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("energy_g", series);

                            }
                        }

                        series = null;
                        GraphView capacity = activity.findViewById(R.id.capacity);
                        // Capacity is read from 16..19. This block skips the extra null recheck
                        // that other blocks make, because capacity is already known to be non-null
                        // here.
                        if (capacity != null && upd && (data.length > 19)) {
                            if (capacity.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) capacity.getSeries().get(0));

                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[16], data[17], data[18], data[19]}));

                            if (series != null) {
                                capacity.removeAllSeries();
                                series.appendData(dataPoint, false, 9999);
                                if (capacity != null) {
                                    capacity.addSeries(series);
                                    capacity.getViewport().scrollToEnd();
                                }
                            } else {/**charts setup*/
                                Viewport vp = capacity.getViewport();
                                vp.setXAxisBoundsManual(true);
                                vp.setMinX(0);
                                vp.setMaxX(100);
                                vp.setScalable(true);
                                vp.setScrollable(true);
                                vp.scrollToEnd();

                                capacity.setTitle("Capacity");

                                if (DeviceScanUtility.INSTANCE.GetRTSeries("capacity") == null) {
                                    series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                    capacity.addSeries(series);
                                } else {
                                    series = DeviceScanUtility.INSTANCE.GetRTSeries("capacity");

                                    l = series.getHighestValueX() + 1;
                                    dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[16], data[17], data[18], data[19]}));
                                    capacity.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (capacity != null && Single.INSTANCE.GetPlotUpdate()) {
                                        capacity.addSeries(series);
                                        capacity.getViewport().scrollToEnd();
                                    }
                                }
                            }
                            DeviceScanUtility.INSTANCE.SetRTSeries("capacity", series);

                        }

                        series = null;
                        GraphView temperature = activity.findViewById(R.id.temperature);
                        // Temperature needs bytes 24..27 and is cached under "temperature_g".
                        if (temperature != null && upd && (data.length > 27)) {
                            if (temperature.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) temperature.getSeries().get(0));

                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[24], data[25], data[26], data[27]}));

                            if (temperature != null) {
                                if (series != null) {
                                    temperature.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (temperature != null) {
                                        temperature.addSeries(series);
                                        temperature.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = temperature.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    temperature.setTitle("Temperature");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("temperature_g") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        temperature.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("temperature_g");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[24], data[25], data[26], data[27]}));
                                        temperature.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (temperature != null && Single.INSTANCE.GetPlotUpdate()) {
                                            temperature.addSeries(series);
                                            temperature.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("temperature_g", series);

                            }
                        }

                        series = null;
                        GraphView extTemp1 = activity.findViewById(R.id.extTemp1);
                        if (extTemp1 != null && upd && (data.length > 39)) {
                            if (extTemp1.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) extTemp1.getSeries().get(0));

                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[36], data[37], data[38], data[39]}));

                            // Reads GetPlotUpdate again before either branch. If the flag changed
                            // since upd was taken, this frame neither appends nor caches the
                            // extTemp1 point.
                            if (extTemp1 != null && Single.INSTANCE.GetPlotUpdate()) {
                                if (series != null) {
                                    extTemp1.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (extTemp1 != null) {
                                        extTemp1.addSeries(series);
                                        extTemp1.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = extTemp1.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    extTemp1.setTitle("External temperature 1");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("extTemp1") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        extTemp1.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("extTemp1");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[36], data[37], data[38], data[39]}));
                                        extTemp1.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (extTemp1 != null && Single.INSTANCE.GetPlotUpdate()) {
                                            extTemp1.addSeries(series);
                                            extTemp1.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("extTemp1", series);

                            }
                        }

                        series = null;
                        GraphView extTemp2 = activity.findViewById(R.id.extTemp2);
                        // External temperature 2 comes from bytes 40..43.
                        if (extTemp2 != null && upd && (data.length > 43)) {


                            if (extTemp2.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) extTemp2.getSeries().get(0));

                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[40], data[41], data[42], data[43]}));

                            if (extTemp2 != null) {
                                if (series != null) {
                                    extTemp2.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (extTemp2 != null) {
                                        extTemp2.addSeries(series);
                                        extTemp2.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = extTemp2.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    extTemp2.setTitle("External temperature 2");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("extTemp2") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        extTemp2.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("extTemp2");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[40], data[41], data[42], data[43]}));
                                        extTemp2.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (extTemp2 != null && Single.INSTANCE.GetPlotUpdate()) {
                                            extTemp2.addSeries(series);
                                            extTemp2.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("extTemp2", series);

                            }
                        }

                        series = null;
                        GraphView rpm = activity.findViewById(R.id.rpm);
                        if (rpm != null && upd && (data.length > 35)) {
                            if (rpm.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) rpm.getSeries().get(0));

                            }

                            // RPM is the same unsigned little-endian uint32 as in RTVIEW,
                            // converted to double for the chart.
                            DataPoint dataPoint = new DataPoint(l, Long.parseLong(String.format("%02X%02X%02X%02X", data[35], data[34], data[33], data[32]), 16));

                            if (series != null) {
                                rpm.removeAllSeries();
                                series.appendData(dataPoint, false, 9999);
                                if (rpm != null) {
                                    rpm.addSeries(series);
                                    rpm.getViewport().scrollToEnd();
                                }
                            } else {/**charts setup*/
                                Viewport vp = rpm.getViewport();
                                vp.setXAxisBoundsManual(true);
                                vp.setMinX(0);
                                vp.setMaxX(100);
                                vp.setScalable(true);
                                vp.setScrollable(true);
                                vp.scrollToEnd();

                                rpm.setTitle("RPM");

                                if (DeviceScanUtility.INSTANCE.GetRTSeries("rpm") == null) {
                                    series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                    rpm.addSeries(series);
                                } else {
                                    series = DeviceScanUtility.INSTANCE.GetRTSeries("rpm");
                                    l = series.getHighestValueX() + 1;
                                    dataPoint = new DataPoint(l, Long.parseLong(String.format("%02X%02X%02X%02X", data[35], data[34], data[33], data[32]), 16));
                                    rpm.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (rpm != null && Single.INSTANCE.GetPlotUpdate()) {
                                        rpm.addSeries(series);
                                        rpm.getViewport().scrollToEnd();
                                    }
                                }
                            }
                            DeviceScanUtility.INSTANCE.SetRTSeries("rpm", series);

                        }

                        series = null;
                        GraphView speed = activity.findViewById(R.id.speed);
                        // Speed comes from bytes 44..47, the last field before the optional
                        // reserved area.
                        if (speed != null && upd && (data.length > 47)) {

                            if (speed.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) speed.getSeries().get(0));
                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[44], data[45], data[46], data[47]}));

                            if (speed != null) {
                                if (series != null) {
                                    speed.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (speed != null) {
                                        speed.addSeries(series);
                                        speed.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = speed.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    speed.setTitle("Speed");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("speed") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        speed.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("speed");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[44], data[45], data[46], data[47]}));
                                        speed.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (speed != null && Single.INSTANCE.GetPlotUpdate()) {
                                            speed.addSeries(series);
                                            speed.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("speed", series);
                            }
                        }

                        series = null;
                        GraphView reserved_1 = activity.findViewById(R.id.reserved_1);
                        // Of the reserved fields, only reserved_1 (bytes 48..51) is plotted.
                        if (reserved_1 != null && upd && (data.length > 51)) {

                            if (reserved_1.getSeries().size() > 0) {
                                series = ((LineGraphSeries<DataPoint>) reserved_1.getSeries().get(0));
                            }

                            DataPoint dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[48], data[49], data[50], data[51]}));

                            if (reserved_1 != null) {
                                if (series != null) {
                                    reserved_1.removeAllSeries();
                                    series.appendData(dataPoint, false, 9999);
                                    if (reserved_1 != null) {
                                        reserved_1.addSeries(series);
                                        reserved_1.getViewport().scrollToEnd();
                                    }
                                } else {/**charts setup*/
                                    Viewport vp = reserved_1.getViewport();
                                    vp.setXAxisBoundsManual(true);
                                    vp.setMinX(0);
                                    vp.setMaxX(100);
                                    vp.setScalable(true);
                                    vp.setScrollable(true);
                                    vp.scrollToEnd();

                                    reserved_1.setTitle("Reserved 1");

                                    if (DeviceScanUtility.INSTANCE.GetRTSeries("reserved_1") == null) {
                                        series = new LineGraphSeries<DataPoint>(new DataPoint[]{dataPoint});
                                        reserved_1.addSeries(series);
                                    } else {
                                        series = DeviceScanUtility.INSTANCE.GetRTSeries("reserved_1");

                                        l = series.getHighestValueX() + 1;
                                        dataPoint = new DataPoint(l, convertToFloat(new byte[]{data[48], data[49], data[50], data[51]}));
                                        reserved_1.removeAllSeries();
                                        series.appendData(dataPoint, false, 9999);
                                        if (reserved_1 != null && Single.INSTANCE.GetPlotUpdate()) {
                                            reserved_1.addSeries(series);
                                            reserved_1.getViewport().scrollToEnd();
                                        }
                                    }
                                }
                                DeviceScanUtility.INSTANCE.SetRTSeries("reserved_1", series);
                            }
                        }
                    });
                    break;

                case SETTINGS:
                    // Layout, 50 bytes in all: name 0..31, uint32 at 32..35, floats at 36..39 and
                    // 40..43, and uint16 values at 44..45, 46..47 and 48..49. getSettings writes
                    // back this same layout.
                    activity.runOnUiThread(() -> {

                        // When getDef is set, the fields live in the dialog from getDefDialog, not
                        // in the activity layout. The decoding is the same in both branches.
                        if (DeviceScanUtility.INSTANCE.getDef()) {

                            Dialog dialog = DeviceScanUtility.INSTANCE.getDefDialog();

                            EditText namesett = dialog.findViewById(R.id.namesett);
                            if (namesett != null)
                                namesett.setText(new String(Arrays.copyOfRange(data, 0, 32)).replace("\0", ""));
                            EditText enrefj = dialog.findViewById(R.id.enrefj);
                            // Little-endian unsigned, so bytes E8 03 00 00 show as "1000".
                            if (enrefj != null)
                                enrefj.setText(Long.toString((getUInt32(Arrays.copyOfRange(data, 32, 36)))));
                            EditText slimcurr = dialog.findViewById(R.id.slimcurr);
                            if (slimcurr != null)
                                slimcurr.setText(convertToFloatString(Arrays.copyOfRange(data, 36, 40)));
                            EditText rtis = dialog.findViewById(R.id.rtis);
                            if (rtis != null)
                                rtis.setText(convertToFloatString(Arrays.copyOfRange(data, 40, 44)));
                            EditText rampmod = dialog.findViewById(R.id.rampmod);
                            // Two-byte little-endian unsigned, so 2C 01 shows as "300".
                            if (rampmod != null)
                                rampmod.setText(Long.toString((getUInt16(Arrays.copyOfRange(data, 44, 46)))));
                            EditText rampdown = dialog.findViewById(R.id.rampdown);
                            if (rampdown != null)
                                rampdown.setText(Long.toString((getUInt16(Arrays.copyOfRange(data, 46, 48)))));
                            EditText ltis = dialog.findViewById(R.id.ltis);
                            if (ltis != null)
                                ltis.setText(Long.toString((getUInt16(Arrays.copyOfRange(data, 48, 50)))));

                        } else {
                            EditText namesett = activity.findViewById(R.id.namesett);
                            if (namesett != null)
                                namesett.setText(new String(Arrays.copyOfRange(data, 0, 32)).replace("\0", ""));
                            EditText enrefj = activity.findViewById(R.id.enrefj);
                            if (enrefj != null)
                                enrefj.setText(Long.toString((getUInt32(Arrays.copyOfRange(data, 32, 36)))));
                            EditText slimcurr = activity.findViewById(R.id.slimcurr);
                            if (slimcurr != null)
                                slimcurr.setText(convertToFloatString(Arrays.copyOfRange(data, 36, 40)));
                            EditText rtis = activity.findViewById(R.id.rtis);
                            if (rtis != null)
                                rtis.setText(convertToFloatString(Arrays.copyOfRange(data, 40, 44)));

                            EditText rampmod = activity.findViewById(R.id.rampmod);
                            if (rampmod != null)
                                rampmod.setText(Long.toString(getUInt16(Arrays.copyOfRange(data, 44, 46))));
                            EditText rampdown = activity.findViewById(R.id.rampdown);
                            if (rampdown != null)
                                rampdown.setText(Long.toString((getUInt16(Arrays.copyOfRange(data, 46, 48)))));
                            EditText ltis = activity.findViewById(R.id.ltis);
                            if (ltis != null)
                                ltis.setText(Long.toString(getUInt16(Arrays.copyOfRange(data, 48, 50))));
                        }
                    });
                    break;
            }
        }

        /**
         * Maps a Services value to a service UUID and characteristic UUID, then reads that
         * characteristic. RTVIEWHEADER and SETTINGS use one service with different characteristic
         * constants.
         */
        public static void BLEServiceHandler(final BluetoothGatt gatt, constants.Services service) {

            UUID UUIDservice = null;
            UUID UUIDcharacteristic = null;

            switch (service) {
                case RTVIEWHEADER:
                    UUIDservice = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
                    UUIDcharacteristic = constants.BLE_UUID_COMMUSERSETT_UUID;


                    break;
                case RTVIEW:
                // RTVIEW and RTPLOT fall through to the same characteristic, so both screens are
                // fed by the same notifications.
                case RTPLOT:
                    UUIDservice = UUID.fromString("049222b2-645d-51bc-4c47-68ef788d23fb");
                    UUIDcharacteristic = UUID.fromString("04920000-645d-51bc-4c47-68ef788d23fb");
                    break;
                case SETTINGS:
                    UUIDservice = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
                    UUIDcharacteristic = constants.BLE_UUID_LIMITUSERSETT0_UUID;
                    break;
                case LOGGER:
                    UUIDservice = UUID.fromString("049222b1-645d-51bc-4c47-68ef788d22fb");
                    UUIDcharacteristic = UUID.fromString("04920000-645d-51bc-4c47-68ef788d23fb");
                    break;
                case DFU:
                    UUIDservice = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
                    UUIDcharacteristic = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");
                    break;
            }
            // A Services value not listed in the switch leaves both UUIDs null, and nothing is
            // read.
            if (UUIDservice != null && UUIDcharacteristic != null)
                ReadCharacteristic(gatt, UUIDservice, UUIDcharacteristic, service);
        }

        /**
         * service_value is accepted but not read in this body.
         */
        public static void ReadCharacteristic(BluetoothGatt mGatt, UUID service, UUID characteristic, constants.Services service_value) {
            // BluetoothGatt.getService returns null for a service the remote device does not
            // offer. The next call then throws, and the catch below swallows the error.
            BluetoothGattService mBluetoothGattService = mGatt.getService(service);

            try {
                BluetoothGattCharacteristic req = mBluetoothGattService.getCharacteristic(characteristic);
                if (req != null) {

                    // Enables local notification delivery for this characteristic before the read,
                    // so later value changes reach the GATT callback as well.
                    mGatt.setCharacteristicNotification(req, true);
                    // The read is asynchronous; its value arrives in the BluetoothGattCallback
                    // registered for this connection.
                    mGatt.readCharacteristic(req);
                }

            } catch (Exception e) {
                // Any failure, including a missing service, is only printed, and the caller gets
                // no signal.
                e.printStackTrace();
            }

        }

        /**
         * Same lookup as ReadCharacteristic, but it stores data in the characteristic and starts
         * an asynchronous write. Its outcome is reported through the GATT callback.
         */
        public static void WriteCharacteristic(BluetoothGatt mGatt, UUID service, UUID characteristic, byte[] data) {
            BluetoothGattService mBluetoothGattService = mGatt.getService(service);

            try {
                BluetoothGattCharacteristic req = mBluetoothGattService.getCharacteristic(characteristic);
                if (req != null) {

                    mGatt.setCharacteristicNotification(req, true);
                    // The value has to be set on the characteristic object before
                    // writeCharacteristic, which sends whatever value the characteristic holds.
                    req.setValue(data);
                    mGatt.writeCharacteristic(req);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Reads the first four bytes as a little-endian IEEE float and formats it with three
         * decimals. Bytes 00 00 C0 3F give 1.5, printed "1.500".
         */
        static public String convertToFloatString(byte[] array) {
            ByteBuffer buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
            // DecimalFormat follows the default locale, so the separator may be a comma.
            return new DecimalFormat("#0.000").format(buffer.getFloat());
        }

        /**
         * Same little-endian float read as convertToFloatString, but returns the raw value so
         * callers can scale it or choose their own format.
         */
        static public float convertToFloat(byte[] array) {
            ByteBuffer buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getFloat();
        }

        /**
         * Reads eight little-endian bytes as a long, so the array needs at least eight bytes. The
         * result is widened to float and keeps only about 24 bits of precision.
         */
        static public float convertToLong(byte[] array) {
            ByteBuffer buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getLong();
        }

        /**
         * Undoes a rolling XOR over an advertisement payload. Byte 0 selects the starting key from
         * the 32-entry table, and the output keeps the input length.
         */
        static public byte[] DecodeAdvData(byte[] DataIn) {


            final int[] coderInitKey = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            };


            // Calculate whitening key
            int len = DataIn.length;


            // Empty input, or a first byte outside 0..31, returns an empty array. Java bytes are
            // signed, so values 0x80..0xFF fail the < 0 test.
            if (len == 0 || DataIn[0] < 0 || DataIn[0] >= coderInitKey.length)
                return new byte[0];

            // DataOut[0] is never written and stays 0, because the loop below stops at index 1.
            int key = coderInitKey[(DataIn[0])];
            byte[] DataOut = new byte[len];

            // Whiten data
            for (int i = len - 1; i > 0; i--) {
                // Walks from the end toward index 1. Each output byte is the input byte XOR the
                // current key, and the key then absorbs the byte one position later. With start
                // key k and length 4: out[3]=in[3]^k, out[2]=in[2]^k, out[1]=in[1]^k^in[3].
                DataOut[i] = (byte) (DataIn[i] ^ key);

                // The last byte has no byte after it, so the key changes only after the second
                // pass.
                if (i + 1 < len) {
                    key ^= DataIn[i + 1] & 0xFF;
                }
            }
            return DataOut;
        }

        /**
         * Same walk as DecodeAdvData, but results go into an int array. Each entry is narrowed to
         * a byte and widened back, so values run from -128 to 127 and their low eight bits match
         * DecodeAdvData's output.
         */
        static public int[] DecodeAdvDataInt(byte[] DataIn) {


            final int[] coderInitKey = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            };


            // Calculate whitening key
            int len = DataIn.length;

            int[] DataInint = new int[DataIn.length];  // signed to unsigned

            for (int i = 0; i < len; i++) {
                DataInint[i] = DataIn[i] & 0xFF;
            }

            // Same guard as DecodeAdvData, so empty input or an out-of-range selector gives an
            // empty array.
            if (len == 0 || DataIn[0] < 0 || DataIn[0] >= coderInitKey.length)
                return new int[0];

            int key = coderInitKey[(DataIn[0])];
            int[] DataOut = new int[len];

            // Whiten data
            for (int i = len - 1; i > 0; i--) {
                // The (byte) cast sign-extends the result when it is stored in the int array.
                DataOut[i] = (byte) (DataIn[i] ^ key);


                if (i + 1 < len) {
                    // The key is kept as a sign-extended byte, so its low eight bits follow the
                    // same sequence as the key in DecodeAdvData.
                    key = (byte) (DataIn[i + 1] ^ key);
                }
            }
            return DataOut;
        }

        /**
         * Builds one table row of 22 empty, centred TextViews. Each view's id is the hash code of
         * a column prefix plus the MAC, so UpdateRow can find a cell again from the same prefix
         * and MAC.
         */
        static public TableRow CreateRow(Context context, String MAC) {
            TableRow tr = new TableRow(context);

            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // The fourdp dimension resolved to pixels is used as padding on all four sides.
            final int padding_in_dp = context.getResources().getDimensionPixelSize((R.dimen.fourdp));
            int i = 0;
            // Array order is the column order on screen. UpdateRow must build its lookup keys from
            // exactly these prefix strings.
            int[] ids = {

                    /* 0 */("RSSI" + MAC).hashCode(),
                    ("reg_num" + MAC).hashCode(),
                    ("unique_id" + MAC).hashCode(),
                    ("user_name" + MAC).hashCode(),
                    ("status" + MAC).hashCode(),
                    ("batt_state" + MAC).hashCode(),
                    ("sett_set" + MAC).hashCode(),
                    ("energy_ref_wh" + MAC).hashCode(),
                    ("start_overvolt" + MAC).hashCode(),
                    ("end_undervolt" + MAC).hashCode(),
                    ("energy_wh" + MAC).hashCode(),
                    ("voltage" + MAC).hashCode(),
                    ("current_avg" + MAC).hashCode(),
                    ("capacity" + MAC).hashCode(),
                    ("energy_cons" + MAC).hashCode(),
                    ("self_test" + MAC).hashCode(),
                    ("hardware_ver" + MAC).hashCode(),
                    ("firmware_ver" + MAC).hashCode(),
                    ("Address" + MAC).hashCode(),
                    ("CalSt" + MAC).hashCode(),
                    ("VR" + MAC).hashCode(),
                    ("CR" + MAC).hashCode(),

            };


            // One TextView per id, so adding a prefix here adds a column.
            for (i = 0; i < ids.length; i++) {

                TextView textview = new TextView(context);

                textview.setPadding(padding_in_dp, padding_in_dp, padding_in_dp, padding_in_dp);
                textview.setGravity(Gravity.CENTER);

                // The id must be set before the view is added, because lookups in UpdateRow go
                // through tr.findViewById.
                textview.setId(ids[i]);
                tr.addView(textview);
            }


            return tr;
        }

        /**
         * Fills the cells of a CreateRow row for one device. out[0] selects the packet type 0..7,
         * and outByte holds that packet's payload at offsets starting from 1. Types 5..7 are name
         * fragments that are joined across calls.
         */
        static public void UpdateRow(TableRow tr, int rssi, byte[] out, byte[] outByte, String mac) {

            // RSSI and Address are written on every call, before the payload checks, so they stay
            // current even for empty payloads.
            TextView textView = tr.findViewById(("RSSI" + mac).hashCode());
            if (textView != null) textView.setText(Integer.toString(rssi));

            textView = tr.findViewById(("Address" + mac).hashCode());
            if (textView != null) textView.setText(mac);

            // Without a type byte or a payload, nothing else in the row changes.
            if (out == null || out.length == 0 || outByte == null) return;

            {
                byte[] sett0, sett1, sett2;
                // Types outside 0..7 match no case and leave the row unchanged.
                switch (out[0]) {

                    case 0:  /* deviceId&regNum  */
                        // Each case first checks that outByte is long enough for the highest index
                        // it reads. A short payload is skipped without changing the row.
                        if (outByte.length < 11) break;

                        textView = tr.findViewById(("unique_id" + mac).hashCode());
                        // Unsigned little-endian uint32 from bytes 1..4: bytes 0x40 0xE2 0x01 0x00
                        // give "0001E240", which is 123456.
                        long l = Long.parseLong(String.format("%02X%02X%02X%02X", outByte[4], outByte[3], outByte[2], outByte[1]), 16);
                        if (textView != null) textView.setText(Long.toString(l));


                        textView = tr.findViewById(("reg_num" + mac).hashCode());

                        // Four bytes of text, then a dash and a little-endian uint16 from bytes
                        // 9..10. With text "ABCD", outByte[10]=0x00 and outByte[9]=0x2A, the cell
                        // shows "ABCD-42".
                        String country = new String(new byte[]{outByte[5], outByte[6], outByte[7], outByte[8]}, StandardCharsets.UTF_8);
                        long l1 = Long.parseLong(String.format("%02X%02X", outByte[10], outByte[9]), 16);
                        if (textView != null) textView.setText(country + "-" + Long.toString(l1));

                        break;
                    case 1: /* versions, status & CR/VR/CS */
                        // Payload layout: hardware version 1..2, firmware 3..4, flag byte 5, float
                        // 6..9, byte 10, and status flags in byte 11.
                        if (outByte.length < 12) break;

                        textView = tr.findViewById(("hardware_ver" + mac).hashCode());
                        // Prints bytes 2 then 1 as four hex digits, then inserts dots.
                        // outByte[2]=0x01 and outByte[1]=0x23 give "0123", which becomes "1.2.3".
                        String hv = String.format("%02X%02X", outByte[2], outByte[1]), hv_ = "";

                        for (int i = 0; i < hv.length(); i++) {
                            // Only the first digit is dropped when it is '0'. 0x12 and 0x34 give
                            // "1234", which becomes "12.3.4".
                            if (hv.charAt(i) != '0' && i == 0)
                                hv_ += hv.charAt(i);
                            if (i == 1) hv_ += hv.charAt(i);
                            if (i > 1) {
                                hv_ += '.';
                                hv_ += hv.charAt(i);
                            }
                        }


                        if (textView != null) textView.setText(hv_);


                        textView = tr.findViewById(("firmware_ver" + mac).hashCode());
                        // Byte 4 then byte 3, each as a signed decimal padded to two digits, so 2
                        // and 7 give "02.07".
                        if (textView != null)
                            textView.setText(String.format("%02d.%02d", outByte[4], outByte[3]));


                        textView = tr.findViewById(("batt_state" + mac).hashCode());
                        // A little-endian float from bytes 6..9, printed with three decimals and a
                        // percent sign.
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[6], outByte[7], outByte[8], outByte[9]}) + "%");


                        textView = tr.findViewById(("sett_set" + mac).hashCode());
                        // Printed as a signed decimal, so byte values above 0x7F show as negative.
                        if (textView != null) textView.setText(String.format("%d", outByte[10]));


                        textView = tr.findViewById(("status" + mac).hashCode());

                        // Bits 0 and 1 of byte 11 choose the text: both set means "Limited", bit 0
                        // alone "Race", bit 1 alone "Error", neither "Ready". For example 0x03
                        // gives "Limited" and 0x02 gives "Error".
                        if ((((outByte[11] >> (0)) & 1) == 1) | (((outByte[11] >> (1)) & 1) == 1)) {
                            if (((outByte[11] >> (0)) & 1) == 1 & ((outByte[11] >> (1)) & 1) == 1) {
                                if (textView != null) textView.setText(("Limited"));
                            } else {
                                if (((outByte[11] >> (0)) & 1) == 1) {
                                    if (textView != null) textView.setText(("Race"));
                                }
                                if (((outByte[11] >> (1)) & 1) == 1) {
                                    if (textView != null) textView.setText(("Error"));
                                }
                            }
                        } else if (textView != null)
                            textView.setText(("Ready"));


                        textView = tr.findViewById(("self_test" + mac).hashCode());

                        // Byte 5 bits 4, 0, 2 and 3 drive the self_test, CalSt, VR and CR cells. A
                        // set bit shows "error!" and a clear bit shows "OK".
                        if (((outByte[5] >> (4)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        textView = tr.findViewById(("CalSt" + mac).hashCode());

                        if (((outByte[5] >> (0)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        textView = tr.findViewById(("VR" + mac).hashCode());

                        if (((outByte[5] >> (2)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        textView = tr.findViewById(("CR" + mac).hashCode());

                        if (((outByte[5] >> (3)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        // Bits 2 and 3 of byte 11 drive the start_overvolt and end_undervolt cells
                        // with the same error/OK rule.
                        textView = tr.findViewById(("start_overvolt" + mac).hashCode());

                        if (((outByte[11] >> (2)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        textView = tr.findViewById(("end_undervolt" + mac).hashCode());

                        if (((outByte[11] >> (3)) & 1) == 1) {
                            if (textView != null) textView.setText(("error!"));
                        } else if (textView != null) textView.setText(("OK"));


                        break;
                    case 2: /* energy & energy reference */
                        if (outByte.length < 9) break;


                        // Two little-endian floats: bytes 5..8 go to the reference cell and bytes
                        // 1..4 to the energy cell, both followed by "Wh".
                        textView = tr.findViewById(("energy_ref_wh" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[5], outByte[6], outByte[7], outByte[8]}) + "Wh");

                        textView = tr.findViewById(("energy_wh" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[1], outByte[2], outByte[3], outByte[4]}) + "Wh");


                        break;
                    // Bytes 1..4 hold voltage and bytes 5..8 hold average current, each a
                    // little-endian float with its unit appended.
                    case 3: /* voltage & average current */
                        if (outByte.length < 9) break;

                        textView = tr.findViewById(("current_avg" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[5], outByte[6], outByte[7], outByte[8]}) + "A");


                        textView = tr.findViewById(("voltage" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[1], outByte[2], outByte[3], outByte[4]}) + "V");


                        break;
                    // Bytes 1..4 go to capacity with "mAh", and bytes 5..8 go to energy_cons with
                    // "%".
                    case 4: /* capacity & consumption */
                        if (outByte.length < 9) break;

                        textView = tr.findViewById(("energy_cons" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[5], outByte[6], outByte[7], outByte[8]}) + "%");

                        textView = tr.findViewById(("capacity" + mac).hashCode());
                        if (textView != null)
                            textView.setText(convertToFloatString(new byte[]{outByte[1], outByte[2], outByte[3], outByte[4]}) + "mAh");


                        break;
                    // Name fragments come as types 5, 6 and 7 and may arrive in any order. Each is
                    // cached in DeviceScanUtility under the MAC plus "0", "1" or "2", and the name
                    // is shown once this fragment meets the other two in the cache.
                    case 5:  /* Name0  */
                        if (outByte.length == 0) break;
                        sett0 = outByte;

                         // Looks up the other two fragments cached by earlier calls for the same
                         // MAC.
                         sett1 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "1");
                         sett2 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "2");

                        // Until both other parts are cached, this part is only stored below and
                        // the name cell is left as it is.
                        if (sett1 != null && sett2 != null) {
                            textView = tr.findViewById(("user_name" + mac).hashCode());

                            // Each fragment's byte 0 is its type, so only bytes from 1 onward are
                            // name data. A one-byte fragment adds nothing.
                            byte[] s0 = new byte[sett0.length - 1];
                            byte[] s1 = new byte[sett1.length - 1];
                            byte[] s2 = new byte[sett2.length - 1];

                            System.arraycopy(sett0, 1, s0, 0, s0.length);
                            System.arraycopy(sett1, 1, s1, 0, s1.length);
                            System.arraycopy(sett2, 1, s2, 0, s2.length);


                            // Always joined in the order 0, 1, 2, whichever part arrived last.
                            // Three 11-byte fragments give 30 name bytes.
                            byte[] both = combine(s0, s1);
                            both = combine(both, s2);
                            // The name ends at the first zero byte. If byte 23 of the joined data
                            // is zero, the name is 23 bytes long.
                            int num = both.length;
                            for (int i = 0; i < both.length; i++) {
                                if (both[i] == 0) {
                                    num = i;
                                    break;
                                }
                            }

                            byte[] both_ = new byte[num];
                            System.arraycopy(both, 0, both_, 0, num);


                            if (textView != null)
                                textView.setText(new String(both_, StandardCharsets.UTF_8));

                            // All three cache slots are cleared after display. The next line puts
                            // the current part back, so only this part is waiting for the next
                            // set.
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "0", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "1", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "2", null);
                        }

                        // This runs whether or not the name was shown, so the cache always holds
                        // the latest type-5 payload for this MAC.
                        DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "0", sett0);

                        break;

                    // Same assembly as type 5, with this payload as the middle part.
                    case 6:  /* Name1 */
                        if (outByte.length == 0) break;
                        sett1 = outByte;


                         sett0 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "0");
                         sett2 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "2");

                        if (sett0 != null && sett2 != null) {
                            textView = tr.findViewById(("user_name" + mac).hashCode());

                            byte[] s0 = new byte[sett0.length - 1];
                            byte[] s1 = new byte[sett1.length - 1];
                            byte[] s2 = new byte[sett2.length - 1];

                            System.arraycopy(sett0, 1, s0, 0, s0.length);

                            System.arraycopy(sett1, 1, s1, 0, s1.length);

                            System.arraycopy(sett2, 1, s2, 0, s2.length);

                            byte[] both = combine(s0, s1);
                            both = combine(both, s2);
                            int num = both.length;
                            for (int i = 0; i < both.length; i++) {
                                if (both[i] == 0) {
                                    num = i;
                                    break;
                                }
                            }

                            byte[] both_ = new byte[num];
                            System.arraycopy(both, 0, both_, 0, num);


                            if (textView != null)
                                textView.setText(new String(both_, StandardCharsets.UTF_8));

                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "0", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "1", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "2", null);
                        }
                        // The middle part is stored again after the clear above, so it can pair
                        // with later first and last parts.
                        DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "1", sett1);
                        break;
                    // Same assembly as type 5, with this payload as the last part.
                    case 7:  /* Name2 */
                        if (outByte.length == 0) break;
                        sett2 = outByte;

                         sett0 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "0");
                         sett1 = DeviceScanUtility.INSTANCE.GetFromHashMap(mac + "1");

                        if (sett1 != null && sett0 != null) {
                            textView = tr.findViewById(("user_name" + mac).hashCode());

                            byte[] s0 = new byte[sett0.length - 1];
                            byte[] s1 = new byte[sett1.length - 1];
                            byte[] s2 = new byte[sett2.length - 1];

                            System.arraycopy(sett0, 1, s0, 0, s0.length);
                            System.arraycopy(sett1, 1, s1, 0, s1.length);
                            System.arraycopy(sett2, 1, s2, 0, s2.length);


                            byte[] both = combine(s0, s1);
                            both = combine(both, s2);
                            int num = both.length;
                            for (int i = 0; i < both.length; i++) {
                                if (both[i] == 0) {
                                    num = i;
                                    break;
                                }
                            }

                            byte[] both_ = new byte[num];
                            System.arraycopy(both, 0, both_, 0, num);

                            if (textView != null)
                                textView.setText(new String(both_, StandardCharsets.UTF_8));


                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "0", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "1", null);
                            DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "2", null);
                        }

                        // The last part is stored again after the clear above, as in the other two
                        // cases.
                        DeviceScanUtility.INSTANCE.WriteToHashMap(mac + "2", sett2);


                        break;

                }
            }

        }

        /**
         * Returns a new array holding a followed by b. Lengths 3 and 2 give 5, and neither input
         * is changed.
         */
        static public byte[] combine(byte[] a, byte[] b) {
            int length = a.length + b.length;
            byte[] result = new byte[length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length);
            return result;
        }

        /**
         * Reads the stream to its end in 128 KiB chunks and returns every byte read. The stream is
         * not closed here, so the caller still owns it.
         */
        static public byte[] getBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024 * 128;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            // read returns -1 only at end of stream. Short reads are fine because only len bytes
            // of each chunk are kept.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }

        /**
         * Widens a signed byte to an unsigned value 0..255, so (byte) 0xF0, which is -16, becomes
         * 240.
         */
        public static long byteAsULong(byte b) {
            return ((long) b) & 0xFFL;
        }

        /**
         * Little-endian unsigned 32-bit value from the first four bytes: {0xE8, 0x03, 0x00, 0x00}
         * gives 1000. The result is a long, so values above 2^31-1 stay positive.
         */
        public static long getUInt32(byte[] bytes) {
            return byteAsULong(bytes[0])
                    | (byteAsULong(bytes[1]) << 8)
                    | (byteAsULong(bytes[2]) << 16)
                    | (byteAsULong(bytes[3]) << 24);
        }

        /**
         * Little-endian unsigned 16-bit value from the first two bytes: {0x2C, 0x01} gives 300.
         */
        public static long getUInt16(byte[] bytes) {
            return byteAsULong(bytes[0])
                    | (byteAsULong(bytes[1]) << 8);
        }


        /**
         * ByteBuffer defaults to big-endian, so the most significant byte comes first. 1000 gives
         * 00 00 00 00 00 00 03 E8.
         */
        public static byte[] longToBytes(long x) {
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(x);
            return buffer.array();
        }

        /**
         * Builds the 50-byte settings payload from the activity's fields, in the layout the
         * SETTINGS decoder reads: name padded to 32 bytes, uint32, two floats, then three uint16
         * values, all little-endian. It reads only the activity's views, never the getDefDialog
         * dialog.
         */
        public static byte[] getSettings() {

            final Activity activity = Single.INSTANCE.getActivity();


            EditText namesett = activity.findViewById(R.id.namesett);
            // The name is encoded with the platform default charset and must be at most 32 bytes,
            // because the pad length is 32 minus this length.
            byte[] data = namesett.getText().toString().getBytes();
            // Pads the name with zeros to exactly 32 bytes, so "AB" is followed by 30 zero bytes.
            byte[] fill_arr = new byte[32 - data.length];
            Arrays.fill(fill_arr, (byte) 0);

            data = combine(data, fill_arr);


            EditText enrefj = activity.findViewById(R.id.enrefj);


            // Takes the low four bytes of the big-endian long and reverses them to little-endian:
            // 1000 gives E8 03 00 00. Higher bits are dropped, and text that is not a number makes
            // parseLong throw to the caller.
            data = combine(data, reverse(Arrays.copyOfRange(longToBytes(Long.parseLong(enrefj.getText().toString())), 4, 8)));


            EditText slimcurr = activity.findViewById(R.id.slimcurr);
            // The comma is turned into a dot so that values shown by the locale-aware decoder can
            // be parsed. The big-endian float bytes are reversed, so 1.5 is sent as 00 00 C0 3F.
            data = combine(data, reverse(floatToByteArray(Float.parseFloat(slimcurr.getText().toString().replace(',', '.')))));


            EditText rtis = activity.findViewById(R.id.rtis);
            data = combine(data, reverse(floatToByteArray(Float.parseFloat(rtis.getText().toString().replace(',', '.')))));

            EditText rampmod = activity.findViewById(R.id.rampmod);
            // Keeps the low two bytes and reverses them: 300 is sent as 2C 01. Values above 65535
            // wrap modulo 65536.
            data = combine(data, reverse(Arrays.copyOfRange(longToBytes(Long.parseLong(rampmod.getText().toString())), 6, 8)));


            EditText rampdown = activity.findViewById(R.id.rampdown);
            data = combine(data, reverse(Arrays.copyOfRange(longToBytes(Long.parseLong(rampdown.getText().toString())), 6, 8)));


            EditText ltis = activity.findViewById(R.id.ltis);
            data = combine(data, reverse(Arrays.copyOfRange(longToBytes(Long.parseLong(ltis.getText().toString())), 6, 8)));

            return data;
        }

        /**
         * Big-endian IEEE 754 bits of value, so 1.5f gives 3F C0 00 00.
         */
        public static byte[] floatToByteArray(float value) {
            int intBits = Float.floatToIntBits(value);
            return new byte[]{(byte) (intBits >> 24), (byte) (intBits >> 16), (byte) (intBits >> 8), (byte) (intBits)};
        }

        /**
         * Reverses the array in place and returns the same array. Callers here pass fresh arrays,
         * so no shared data is changed.
         */
        public static byte[] reverse(byte[] data) {

            // Swaps from both ends toward the middle. With an odd length the middle element stays
            // in place, and an empty array is returned unchanged.
            for (int left = 0, right = data.length - 1; left < right; left++, right--) {

                byte temp = data[left];
                data[left] = data[right];
                data[right] = temp;
            }

            return data;
        }



}
