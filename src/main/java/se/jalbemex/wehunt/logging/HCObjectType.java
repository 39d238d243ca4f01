/*
 * Enumerates the kinds of objects the logging code can name. getAll returns a new array of all
 * twenty constants in declaration order, and getDescription gives each constant's own name
 * unchanged.
 */
package se.jalbemex.wehunt.logging;

import org.jetbrains.annotations.NotNull;

public enum HCObjectType {
    UserProfile, POI, GameCamera, Animal, HuntData, HuntMemberState, GPSDevice, GPSDetails,
    GPSLocation, DogProfile, DogProfileObject, GeoFence, Area, Trail, Line, CalendarEvent,
    Subscription, Document, CustomerNPS, Message;

    public final static HCObjectType[] getAll() {
        return new HCObjectType[]{UserProfile, POI,
                GameCamera, Animal, HuntData,
                HuntMemberState, GPSDevice,
                GPSDetails, GPSLocation, DogProfile,
                DogProfileObject, GeoFence,
                Area, Trail,
                Line, CalendarEvent, Subscription,
                Document, CustomerNPS, Message};
    }

    /**
     * Returns name(), so renaming a constant also changes the text it produces; for example,
     * CustomerNPS yields CustomerNPS.
     */
    @NotNull
    public final String getDescription() {
        return this.name();
    }
}
