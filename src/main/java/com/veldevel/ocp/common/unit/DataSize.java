/*
 * Immutable byte count with ordering and value equality, displayed in decimal or binary units.
 * toString uses binary units.
 */
package com.veldevel.ocp.common.unit;

import java.text.DecimalFormat;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class DataSize implements Comparable<DataSize> {
    private static final long GIB = 1L << 30;

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize ofBytes(long bytes) {
        return new DataSize(bytes);
    }

    public static DataSize ofGib(double gib) {
        // Rounds to the nearest byte, e.g. 1.5 gives 1610612736.
        return new DataSize(Math.round(gib * GIB));
    }

    @Override
    public int compareTo(DataSize other) {
        return Long.compare(bytes, other.bytes);
    }

    /**
     * Decimal units, e.g. 1500000000 bytes give "1.5GB".
     */
    public String display() {
        return format(1000, "B", "KB", "MB", "GB", "TB", "PB");
    }

    /**
     * Binary units, e.g. 1610612736 bytes give "1.5GiB".
     */
    public String displayByBinaryUnit() {
        return format(1024, "B", "KiB", "MiB", "GiB", "TiB", "PiB");
    }

    /**
     * Divides by the base while the absolute value is at least the base and a larger unit remains.
     * For example, 2048 with base 1024 becomes 2 and gives "2KiB", while 1023 stays "1023B". Units
     * stop at PB or PiB, so larger sizes show a number above the base. The pattern keeps at most
     * two decimals, and abs lets negative sizes scale too.
     */
    private String format(int base, String... units) {
        double value = bytes;
        int i = 0;
        while (Math.abs(value) >= base && i < units.length - 1) {
            value /= base;
            i++;
        }
        return new DecimalFormat("0.##").format(value) + units[i];
    }

    @Override
    public String toString() {
        return displayByBinaryUnit();
    }
}
