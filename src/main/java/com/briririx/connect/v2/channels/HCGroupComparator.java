/*
 * Orders HCGroup instances for sorting by casting both arguments and delegating to
 * HCEventsManager.compareGroups.
 */
package com.briririx.connect.v2.channels;

import com.briririx.connect.v2.HCGroup;

import java.util.Comparator;

/**
 * This internal class allows to compare groups.
 */
public final class HCGroupComparator implements Comparator {

  public HCGroupComparator() {
  }

  /**
   * The integer argument is ignored.
   */
  public HCGroupComparator(int i) {
  }

  @Override
  public final int compare(Object a, Object b) {
    return HCEventsManager.compareGroups((HCGroup)a, (HCGroup)b);
  }
}
