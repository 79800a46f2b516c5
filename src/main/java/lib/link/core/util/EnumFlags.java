package lib.link.core.util;

import org.apache.thrift.TEnum;

/**
 * Converts sets of Thrift enum values to bit masks.
 */
public class EnumFlags {
    /**
     * @return the OR of the values' numbers; 0 for an empty array.
     */
    public static <E extends TEnum> int toBitmask(E[] values) {
        int mask = 0;
        for (E value : values) {
            // Values are meant to be distinct bits: 1 and 4 give 5, but 1 and 3 give 3.
            mask |= value.getValue();
        }
        return mask;
    }
}
