package d.b.a;

public class InternalReaderonDeclinedOutcome1 {
  public int stateWord0; public int stateWord1; public int stateWord2;

    static {
        // The native method below resolves only after this library loads.
        System.loadLibrary("b5a488");
    }
  public static native void c(Object dst, Object src);
}
