/*
 * Plain mutable holder for three int values, with no behaviour.
 */
package d.b.a;

public class InternalReaderonMessageSet1WhenMappings {
  public int messageTypeIndex;
  public int index;
  public int position;
}
