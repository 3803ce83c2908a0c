package io.weldaria.terminalsdk.utils;

/**
 * Provides string constants decoded at runtime.
 */
public final class SecretsProvider {

    private SecretsProvider() {
    }

    /**
     * Retrieves the string at the specified index.
     *
     * @param index the constant index
     * @return the resolved string, or {@code null} if the index is invalid
     */
    public static String getSecret(int index) {
        switch (index) {
            case 0: {
                int[] d = {
                };
                return decodeText(d, 0x66);
            }
            case 1: {
                int[] d = {
                };
                return decodeText(d, 0xa4);
            }
            case 2: {
                int[] d = {
                };
                return decodeText(d, 0xde);
            }
            case 3: {
                int[] d = {
                };
                return decodeText(d, 0x3f);
            }
            case 4: {
                int[] d = {
                };
                return decodeText(d, 0x01);
            }
            case 5: {
                int[] d = {
                };
                return decodeText(d, 0xf8);
            }
            case 6: {
                int[] d = {
                };
                return decodeText(d, 0x83);
            }
            case 7: {
                int[] d = {
                };
                return decodeText(d, 0x14);
            }
            case 8: {
                int[] d = {
                };
                return decodeText(d, 0x44);
            }
            case 9: {
                int[] d = {
                };
                return decodeText(d, 0x10);
            }
            case 10:
                int[] d = {
                };
                return decodeText(d, 0xde);
            case 11:
                int[] d2 = {
                };
                return decodeText(d2, 0x84);
            case 12:
                int[] d13 = {
                };
                return decodeText(d13, 0x7D);
            default:
                return null;
        }
    }

    private static String decodeText(int[] d, int key) {
        // Once the state is flagged, its low byte is mixed into the key;
        // otherwise the fixed byte 0x81 is used.
        int modifier = IntegrityState.isFlagged()
                ? (IntegrityState.getState() & 0xFF)
                : 0x81;

        final char[] text = new char[d.length];
        for (int idx = 0; idx < d.length; idx++) {
            text[idx] = (char) (d[idx] ^ key ^ modifier);
        }
        return new String(text);
    }

    /**
     * Seed for the integrity state.
     */
    static int getKeySeed() {
        return 0x2D587C81;
    }
}
