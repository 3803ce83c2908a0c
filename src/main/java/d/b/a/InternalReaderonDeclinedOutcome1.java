/*
 * Loads native library b5a488 when the class is initialised; both Java methods pass their
 * arguments unchanged to the native method c.
 */
package d.b.a;

public class InternalReaderonDeclinedOutcome1 {
  public int stateWord0; public int stateWord1; public int stateWord2;
  public int index; public char currentChar; public int rotation;

    static {
        // A failed load throws during class initialisation, before either forwarding method can
        // run.
        System.loadLibrary("b5a488");
    }
  public static native void c(Object dst, Object src);

  // Callers name the native step by these names.
  public static void advance(Object dst, Object src) {
    c(dst, src);
  }

  public static void advanceIndex(Object dst, Object src) {
    c(dst, src);
  }
}
