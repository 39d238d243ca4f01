/*
 * Maps an entity's option set to request-queue settings. Priority checks high, then normal, then
 * low, so the first of these flags found wins; a null set, or a set with no priority flag, gives
 * normal priority.
 */
package com.briririx.connect.v2;

import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.util.EnumSet;

public class HCNetwork {

  public static NetworkRequestQueue.NetworkRequestPriority networkPriorityForOptions(EnumSet<HCEntity.HCEntityOptions> options) {

    if (options == null) {
      return NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL;
    }

    if (options.contains(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY)) {
      return NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH;
    }

    if (options.contains(HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY)) {
      return NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL;
    }

    if (options.contains(HCEntity.HCEntityOptions.HC_ENTITY_LOW_NETWORK_PRIORITY)) {
      return NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW;
    }

    return NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL;
  }

  /**
   * Background start is refused only when the not-allowed flag is present without the allowed
   * flag; when both are set, allowed wins, and a null set also allows it.
   */
  public static boolean allowedToStartInBackgroundForOptions(EnumSet<HCEntity.HCEntityOptions> options) {

    if (options == null) {
      return true;
    }

    if (options.contains(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND)) {
      return true;
    }

    if (options.contains(HCEntity.HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND)) {
      return false;
    }

    return true;
  }

}
