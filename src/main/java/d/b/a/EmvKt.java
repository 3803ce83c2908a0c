package d.b.a;

/** Holds the S-box tables of the hidden-string block cipher; the tables are not part of the SDK source. */
public class EmvKt {
    public static final EmvKt instance = new EmvKt();

    public final int[][] sBoxes = new int[4][256];
}
