// Stand-in for Guava's com.google.common.base.Predicate: a test on one value.
package com.google.common.base;

public interface Predicate<T> {
  boolean apply(T input);
}
