/*
 * Plain mutable holder for a message code and an index.
 */
package d.b.a;

public class InternalReaderonMessage1 {
  public int messageCode;
  public int index;
}
