/*
 * Pins down pure rules through their results. TscStorage's default label config and printer list
 * are checked across a cache reset. ECGUtils and BleResultParser pressure and index formulas are
 * checked at fixed points, along with BLE ECG sample decoding and ECGFilter's missed-beat search.
 * The TscStorage test nulls the class's static caches so each getter has to load again.
 */
package ru.lornelix.client.fit;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.lornelix.client.storage.tsc.PrinterConfig;
import ru.lornelix.client.storage.tsc.PrinterType;
import ru.lornelix.client.storage.tsc.TscPrinter;
import ru.lornelix.client.storage.tsc.TscPrinterFont;
import ru.lornelix.client.storage.tsc.TscStorage;
import ru.lornelix.client.view.profile.fit.ble.BleResultParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules for TscStorage's stored printers and label config, ECGUtils and BleResultParser arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class EcgRulesTest {

    @Test
    public void tscStorageKeepsConfigAndAlignedPrinters() {
        // Nulling both static caches makes the getters load from storage rather than return
        // objects from an earlier test.
        ReflectionHelpers.setStaticField(TscStorage.class, "config", null);
        ReflectionHelpers.setStaticField(TscStorage.class, "printers", null);
        PrinterConfig config = TscStorage.getPrinterConfig();
        // Defaults with nothing stored: gap 3, size 60 by 30, small font.
        assertEquals(3, config.getGap());
        assertEquals(new Size(60, 30), config.getSize());
        assertEquals(TscPrinterFont.FONT_8_12, config.getFont());
        assertTrue(TscStorage.getPrinters().isEmpty());

        config.setGap(5);
        config.setSize(new Size(40, 25));
        config.setFont(TscPrinterFont.FONT_24_32);
        TscStorage.savePrinterConfig(config);
        // Forces a reload, so the comparison below is made against what was stored, not the cached
        // instance.
        ReflectionHelpers.setStaticField(TscStorage.class, "config", null);
        assertEquals(config, TscStorage.getPrinterConfig());

        // An empty title and a missing address keep their places; a known address is refused.
        assertTrue(TscStorage.savePrinter(printer("", "4611", PrinterType.USB)));
        assertTrue(TscStorage.savePrinter(printer("Desk", null, PrinterType.UNKNOWN)));
        assertTrue(TscStorage.savePrinter(printer("BT", "00:11:22:33:44:55", PrinterType.BLUETOOTH)));
        // The address "4611" is already taken, so this save is refused although title and type
        // differ.
        assertFalse(TscStorage.savePrinter(printer("Other", "4611", PrinterType.BLUETOOTH)));
        ReflectionHelpers.setStaticField(TscStorage.class, "printers", null);
        List<TscPrinter> printers = TscStorage.getPrinters();
        // Printers come back in the order they were saved. The null address reads back as an empty
        // string; concatenating a null would have printed "null".
        assertEquals(3, printers.size());
        assertEquals("|4611|USB", describe(printers.get(0)));
        assertEquals("Desk||UNKNOWN", describe(printers.get(1)));
        assertEquals("BT|00:11:22:33:44:55|BLUETOOTH", describe(printers.get(2)));
    }

    @Test
    public void pressureFollowsCalibration() {
        // At the calibration value 70 the systolic result equals the reference 120. A zero input
        // gives 0 in every formula below.
        assertEquals(120, ECGUtils.computeSystolicPressure(70, 70, 120));
        assertEquals(0, ECGUtils.computeSystolicPressure(0, 70, 120));
        assertEquals(79, ECGUtils.computeDiastolicPressure(75, 70, 120));
        assertEquals(0, ECGUtils.computeDiastolicPressure(0, 70, 120));
        assertEquals(77, BleResultParser.ppgToPressureBottom(70, 70, 120));
        assertEquals(0, BleResultParser.ppgToPressureBottom(0, 70, 120));
        // The list [0, 70] yields the same 77 and 120 as the direct calls at the calibration value
        // 70.
        Pair<String, String> pressure = BleResultParser.parsePressure(Arrays.asList(0, 70));
        assertEquals("77", pressure.first);
        assertEquals("120", pressure.second);
    }

    @Test
    public void healthIndexesStayInTheirRanges() {
        // Each index lands inside its range: the extreme inputs 0 and 250 give 100, and 120 and 50
        // give 65. The fatigue index moves from 35 at 0 to 65 at 200.
        assertEquals(88, ECGUtils.computeHealthIndexSimple(70, 135));
        assertEquals(100, ECGUtils.computeHealthIndexSimple(0, 250));
        assertEquals(65, ECGUtils.computeHealthIndexSimple(120, 50));
        assertEquals(90, ECGUtils.computeHealthIndexBmi(170, 65, 75, 200));
        assertEquals(80, ECGUtils.computeHealthIndexWithSteps(170, 65, 0, 75));
        assertEquals(97, ECGUtils.computeHealthIndexWithSteps(170, 65, 30000, 50));
        assertEquals(35, ECGUtils.computeFatigueIndex(0));
        assertEquals(40, ECGUtils.computeFatigueIndex(40));
        assertEquals(65, ECGUtils.computeFatigueIndex(200));
        assertEquals(52, ECGUtils.computePhysicalLoad(170, 65, 75));
        assertEquals(37, ECGUtils.computePhysicalLoad(170, 65, 0));
        assertEquals(80, ECGUtils.computePhysicalLoad(100, 200, 200));
    }

    @Test
    public void ecgNotificationHoldsNineBigEndianSamples() {
        // A characteristic with a random UUID and no properties only carries the value for the
        // parser.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(new byte[]{1, 2, (byte) 0xFF, 0x10, 0, 0x7F, 0x01, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 9});
        // Bytes are read as signed big-endian pairs: 1,2 gives 258 and 0xFF,0x10 gives -240. Nine
        // pairs use 18 bytes, so the 19th byte is ignored.
        assertArrayEquals(new int[]{258, -240, 127, 384, 0, 0, 0, 0, 0x1234}, BleResultParser.parseHr(characteristic));
    }

    @Test
    public void missedBeatSearchPairsExtremesAcrossBlocks() {
        // A maximum at the end of one block and a minimum at the start of the next are one beat.
        AnaPara anaPara = new AnaPara();
        // The maximum above 0.5 sits at 10 and the minimum below -0.5 at 14, inside the searched
        // range 0 to 36.
        anaPara.samples[10] = 1;
        anaPara.samples[14] = -1;
        assertTrue(ECGFilter.searchMissedBeats(0, 36, 0.5, -0.5, anaPara, null));
        // The reported peak is 12, the midpoint of 10 and 14.
        assertEquals(12, anaPara.firstPeakIndex);
    }

    private static TscPrinter printer(String title, String address, PrinterType type) {
        TscPrinter printer = new TscPrinter();
        printer.setTitle(title);
        printer.setAddress(address);
        printer.setPrinterType(type);
        return printer;
    }

    private static String describe(TscPrinter printer) {
        // Joins title, address and type with bars, so an empty title or address shows as adjacent
        // bars.
        return printer.getTitle() + "|" + printer.getAddress() + "|" + printer.getPrinterType();
    }
}
