/*
 * Builds, once at class load, a two-level lookup: the outer table maps each supported combining
 * mark to an inner table, and each inner table maps a base character to its precomposed form.
 * compose scans a string from the end, and wherever a mark follows a base its inner table knows,
 * it writes the composed char over the base and zeroes the mark. A final pass copies out every
 * non-zero char.
 */
package com.pelvaro.hdx.client.util;

// Composes base characters followed by combining marks (Japanese voiced/semi-voiced marks and
// Latin accents) into precomposed characters. The tables are filled from character ranges.

public class DiacriticComposer {
    /**
     * Declared above the static block so it exists when the block fills it, since static
     * initializers run in textual order. Its values must be CharTable instances, because compose
     * casts them.
     */
    private static CharTable combiningTable = new CharTable();

    /**
     * Wrapper over IntHashtable with char or int keys; compose treats a null from lookup as no
     * entry.
     */
    static class CharTable extends IntHashtable {
        Object lookup(final char c) {
            return super.get(c);
        }

        /**
         * Despite the name, this stores a single pair, key a mapping to the boxed char b.
         */
        void putRange(final char a, final char b) {
            super.put(a, b);
        }

        void putMapping(final char c, final Object t) {
            super.put(c, t);
        }

        /**
         * The char value is boxed to a Character, the type compose casts inner-table results to.
         */
        void putIndexed(final int c, final char t) {
            super.put(c, t);
        }
    }

    static {
        // Semi-voiced table: the loop visits 0x306f, 0x3072, 0x3075, 0x3078 and 0x307b, and maps
        // each to itself plus 2, e.g. 0x306f to 0x3071.
        final CharTable h1Table = new CharTable();
        {
            // Hiragana ha row
            for (int c = 0x306f; c <= 0x307b; c += 3) {
                h1Table.putIndexed(c, (char) (c + 2));
            }

            // Katakana ha row
            for (int c = 0x30cf; c <= 0x30db; c += 3) {
                h1Table.putIndexed(c, (char) (c + 2));
            }
        }

        // Voiced table: bases map to the next code point, e.g. 0x304b to 0x304c, so the ha rows
        // get plus 1 here but plus 2 in the semi-voiced table.
        final CharTable h2Table = new CharTable();
        {
            // Hiragana
            for (int c = 0x304b; c <= 0x3061; c += 2) {
                h2Table.putIndexed(c, (char) (c+1));
            }
            for (int c = 0x3064; c <= 0x3068; c += 2) {
                h2Table.putIndexed(c, (char) (c+1));
            }
            for (int c = 0x306f; c <= 0x307b; c += 3) {
                h2Table.putIndexed(c, (char) (c+1));
            }
            h2Table.putRange((char)0x3046, (char)0x3094);

            // Katakana
            for (int c = 0x30ab; c <= 0x30c1; c += 2) {
                h2Table.putIndexed(c, (char) (c+1));
            }
            for (int c = 0x30c4; c <= 0x30c8; c += 2) {
                h2Table.putIndexed(c, (char) (c+1));
            }

            // Katakana ha row
            for (int c = 0x30cf; c <= 0x30db; c += 3) {
                h2Table.putIndexed(c, (char) (c+1));
            }

            // Katakana wa row
            for (int c = 0x30ef; c <= 0x30f2; c++) {
                // The offset here is 8, so 0x30ef maps to 0x30f7 and 0x30f2 to 0x30fa.
                h2Table.putIndexed(c, (char) (c+8));
            }
            // And Vu
            h2Table.putRange((char)0x30a6,(char)0x30f4);
        }

        final CharTable graveTable = new CharTable();
        {
            graveTable.putRange('A', (char) 0xc0);
            graveTable.putRange('a', (char) 0xe0);
            graveTable.putRange('E', (char) 0xc8);
            graveTable.putRange('e', (char) 0xe8);
            graveTable.putRange('I', (char) 0xcc);
            graveTable.putRange('i', (char) 0xec);
            graveTable.putRange('O', (char) 0xd2);
            graveTable.putRange('o', (char) 0xf2);
            graveTable.putRange('U', (char) 0xd9);
            graveTable.putRange('u', (char) 0xf9);
        }

        final CharTable acuteTable = new CharTable();
        {
            acuteTable.putRange('A', (char) 0xc1);
            acuteTable.putRange('a', (char) 0xe1);
            acuteTable.putRange('E', (char) 0xc9);
            acuteTable.putRange('e', (char) 0xe9);
            acuteTable.putRange('I', (char) 0xcd);
            acuteTable.putRange('i', (char) 0xed);
            acuteTable.putRange('O', (char) 0xd3);
            acuteTable.putRange('o', (char) 0xf3);
            acuteTable.putRange('U', (char) 0xda);
            acuteTable.putRange('u', (char) 0xfa);
            acuteTable.putRange('Y', (char) 0xdd);
            acuteTable.putRange('y', (char) 0xfd);
        }

        final CharTable circumflexTable = new CharTable();
        {
            circumflexTable.putRange('A', (char) 0xc2);
            circumflexTable.putRange('a', (char) 0xe2);
            circumflexTable.putRange('E', (char) 0xca);
            circumflexTable.putRange('e', (char) 0xea);
            circumflexTable.putRange('I', (char) 0xce);
            circumflexTable.putRange('i', (char) 0xee);
            circumflexTable.putRange('O', (char) 0xd4);
            circumflexTable.putRange('o', (char) 0xf4);
            circumflexTable.putRange('U', (char) 0xdb);
            circumflexTable.putRange('u', (char) 0xfb);
        }

        final CharTable tildeTable = new CharTable();
        {
            tildeTable.putRange('A', (char) 0xc3);
            tildeTable.putRange('a', (char) 0xe3);
            tildeTable.putRange('O', (char) 0xd5);
            tildeTable.putRange('o', (char) 0xf5);
            tildeTable.putRange('N', (char) 0xd1);
            tildeTable.putRange('n', (char) 0xf1);
        }

        final CharTable diaeresisTable = new CharTable();
        {
            diaeresisTable.putRange('A', (char) 0xc4);
            diaeresisTable.putRange('a', (char) 0xe4);
            diaeresisTable.putRange('E', (char) 0xcb);
            diaeresisTable.putRange('e', (char) 0xeb);
            diaeresisTable.putRange('I', (char) 0xcf);
            diaeresisTable.putRange('i', (char) 0xef);
            diaeresisTable.putRange('O', (char) 0xd6);
            diaeresisTable.putRange('o', (char) 0xf6);
            diaeresisTable.putRange('U', (char) 0xdc);
            diaeresisTable.putRange('u', (char) 0xfc);
            // This result, 0x178, lies outside the 0xc0 to 0xff block that holds the other Latin
            // results.
            diaeresisTable.putRange('Y', (char) 0x178);
            diaeresisTable.putRange('y', (char) 0xff);
        }

        final CharTable ringTable = new CharTable();
        {
            ringTable.putRange('A', (char) 0xc5);
            ringTable.putRange('a', (char) 0xe5);
        }

        final CharTable cedillaTable = new CharTable();
        {
            cedillaTable.putRange('C', (char) 0xc7);
            cedillaTable.putRange('c', (char) 0xe7);
        }

        combiningTable.putMapping('\u309a', h1Table); // Handakuten = semi voiced
        combiningTable.putMapping('\u3099', h2Table); // Dakuten = voiced
        combiningTable.putMapping('\u0300', graveTable);
        combiningTable.putMapping('\u0301', acuteTable);
        combiningTable.putMapping('\u0302', circumflexTable);
        combiningTable.putMapping('\u0303', tildeTable);
        combiningTable.putMapping('\u0308', diaeresisTable);
        combiningTable.putMapping('\u030a', ringTable);
        combiningTable.putMapping('\u0327', cedillaTable);
    }

    /**
     * compose a string, looking for Japanese H1 and H2 and other composed chars.
     *
     * @param s  the string to be composed
     * @return   the composed string
     */
    public static String compose(String s) {
        // A null string comes back as null, and an empty one skips both loops and comes back
        // empty.
        if (s != null) {
            final char[] ca = s.toCharArray();

            // Stops at index 1, since a mark at index 0 has no base before it. Only one mark per
            // base is composed: for e, U+0301, U+0308, index 2 finds no U+0301 entry in the
            // diaeresis table, then index 1 turns e plus acute into 0xe9, leaving U+0308 after it.
            for (int i = ca.length - 1; i > 0; --i) {
                final CharTable table = (CharTable) combiningTable.lookup(ca[i]);
                if (table != null) {
                    final int i_minus_1 = i - 1;
                    final Character ch = (Character) table.lookup(ca[i_minus_1]);
                    if (ch != null) {
                        // Zero marks the slot for removal instead of shifting the array, so the
                        // indexes of earlier chars stay valid during the scan.
                        ca[i] = (char) 0;
                        ca[i_minus_1] = ch.charValue();
                        // With the loop's own decrement, this skips the base just written, so the
                        // next check starts two chars back.
                        --i;    // Move to the position of the composed char
                    }
                }
            }

            // Drops every zero char, so a NUL already in the input is removed along with the
            // zeroed marks.
            final StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < ca.length; ++i) {
                if (ca[i] != 0) {
                    buffer.append(ca[i]);
                }
            }

            s = buffer.toString();
        }
        return s;
    }
}
