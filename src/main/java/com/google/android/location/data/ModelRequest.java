/*
 * Value key for an indoor model fetch, made only through the two factory methods; equals and
 * hashCode cover both fields, so equal requests collapse in hash sets and maps.
 */
package com.google.android.location.data;

/**
 * A request for an indoor model: the level selector of a level cluster, or the model of one
 * level. Two requests are equal when their type and model id are.
 */
public class ModelRequest {

  public enum Type {
    LEVEL_SELECTOR,
    LEVEL,
  }

  private final Type type;
  private final String modelId;

  /**
   * Private, so every request carries one of the two types the factories set and type is never
   * null.
   */
  private ModelRequest(Type type, String modelId) {
    this.type = type;
    this.modelId = modelId;
  }

  public static ModelRequest newLevelSelectorRequest(String levelClusterFeatureId) {
    return new ModelRequest(Type.LEVEL_SELECTOR, levelClusterFeatureId);
  }

  public static ModelRequest newLevelRequest(String levelFeatureId) {
    return new ModelRequest(Type.LEVEL, levelFeatureId);
  }

  public Type getType() {
    return type;
  }

  public String getModelId() {
    return modelId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ModelRequest)) {
      return false;
    }
    ModelRequest other = (ModelRequest) o;
    // A null model id equals only another null id of the same type.
    return type == other.type
        && (modelId == null ? other.modelId == null : modelId.equals(other.modelId));
  }

  @Override
  public int hashCode() {
    // A null id hashes as 0.
    return 31 * type.hashCode() + (modelId == null ? 0 : modelId.hashCode());
  }

  @Override
  public String toString() {
    return "ModelRequest [type=" + type + ", modelId=" + modelId + "]";
  }
}
