/*
 * Immutable string metadata for an actor; the constructor copies the map.
 */
package com.elralio.recording;

import java.util.Map;

public record ActorMetadata(Map<String, String> values) {

  public static final ActorMetadata EMPTY = new ActorMetadata(Map.of());

  public ActorMetadata {
    values = Map.copyOf(values);
  }
}
