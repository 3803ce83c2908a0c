package d.b.a;

public class InternalReaderonMessageSet1WhenMappings {
  public int messageTypeIndex;
}
