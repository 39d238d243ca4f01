/*
 * Holds the two string key constants "deviceId" and "dogId" as public static fields.
 */
package se.jalbemex.wehunt.map.dogpanel;

import org.jetbrains.annotations.NotNull;

public final class DeviceInfoFragmentKt {
   @NotNull
   public static final String DEVICE_ID = "deviceId";
   @NotNull
   public static final String DOG_ID = "dogId";
}
