package decode.buffer.cursor;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class IndexCursor {
    public int index;
    public int length;
}
