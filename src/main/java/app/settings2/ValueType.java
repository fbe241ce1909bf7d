package app.settings2;

/** A custom value type of a setting. */
public interface ValueType<C extends ValueType<C>> {
  public String getKey();

  @Override // Object
  public boolean equals(Object otherObject);

  /**
   * C is the implementing type itself, so parsing yields that concrete type rather than a plain
   * ValueType.
   */
  public C fromString(String serialized);

  public C fromStringOrNull(String serialized);
}
