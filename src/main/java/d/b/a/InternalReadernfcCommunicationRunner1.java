package d.b.a;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class InternalReadernfcCommunicationRunner1 {
    public char current;
    public char previous;
    public int index;
    public int offset;
    public int gl_f0b8eb14;
    public char gl_0266ec11;
    public char gl_c9e737b2;
    public int gl_611cc4c0;
}
