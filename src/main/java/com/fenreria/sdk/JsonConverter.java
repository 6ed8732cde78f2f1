package com.fenreria.sdk;

import com.google.gson.JsonElement;

/**
 * Converts a JSON body to a resource representation.
 * 
 * @param <T> Resource type.
 */
public interface JsonConverter<T> {

  /**
   * Converts a JSON body to a resource representation.
   * 
   * @param body JSON body.
   * @return Resource.
   */
  T convert(JsonElement body);
}
