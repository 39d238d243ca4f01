/*
 * Names the app screens and actions that are logged as screen events and maps each one to the
 * strings the loggers use. Every constant reports the type screenName, and getSendToMixedPanel is
 * true for all of them. getScreenEventName gives a lower-camel event name, and getFrom tells the
 * two add-observation entry points apart. The two Firebase getters give a type and name only for
 * the four bottom tabs and for the quick-start, left-menu, right-menu and weather screens.
 * getSendToFirebase is derived from the name getter, so giving a screen a Firebase name is what
 * turns Firebase sending on for it.
 */
package se.jalbemex.wehunt.logging;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ScreenEvent implements MixedPanelEvent {
    AddDownedGame, AddObservationActionButton, AddObservationBottomBar, BottomTabShown, BottomTabCalendar, BottomTabHunt, BottomTabMessages, BottomTabMembers, Documents,
    EnterCode, Hunts, QuickStart, LoginOrRegister, MainMapScreen, ManageHuntTeam, Messages, MyDogs, MyDevices, NewHunt, NewEvent, Print, ShowLeftMenu, ShowRightMenu, Weather,
    Subscriptions, UserProfile, AddHuntingLicence, AddWeaponLicence, ViewInsurance, ViewCustomArea, EditHuntingArea, ActionButtonsShown, ViewAnimalSeason, HuntMemberAssignment;

    /**
     * Builds a new array on each call, listing every constant in declaration order; a constant
     * added to the enum appears here only if it is also added to this list.
     */
    public final static ScreenEvent[] getAll() {
        return new ScreenEvent[]{AddDownedGame, AddObservationActionButton, AddObservationBottomBar, BottomTabShown, BottomTabCalendar,
                BottomTabHunt, BottomTabMessages, BottomTabMembers, Documents, EnterCode, Hunts, QuickStart, LoginOrRegister, MainMapScreen, ManageHuntTeam, Messages, MyDogs,
                MyDevices, NewHunt, NewEvent, Print, ShowLeftMenu, ShowRightMenu, Weather, Subscriptions, UserProfile, AddHuntingLicence, AddWeaponLicence, ViewInsurance,
                ViewCustomArea, EditHuntingArea, ActionButtonsShown, ViewAnimalSeason, HuntMemberAssignment};
    }

    @NotNull
    public final String getScreenEventName() {
        // Only the two add-observation cases reach this variable; every other constant returns
        // directly from its case.
        String name;
        switch (this) {
            case MainMapScreen:
                return "mainMapScreen";
            case BottomTabShown:
                return "bottomTabShown";
            case BottomTabCalendar:
                return "bottomTabCalendar";
            case BottomTabHunt:
                return "bottomTabHunt";
            case BottomTabMessages:
                return "bottomTabMessages";
            case BottomTabMembers:
                return "bottomTabMembers";
            case QuickStart:
                return "quickStart";
            case LoginOrRegister:
                return "loginOrRegister";
            case ShowLeftMenu:
                return "showLeftMenu";
            case ShowRightMenu:
                return "showRightMenu";
            case EnterCode:
                return "enterCode";
            case ManageHuntTeam:
                return "manageHuntTeam";
            case MyDogs:
                return "myDogs";
            case MyDevices:
                return "myDevices";
            case Messages:
                return "messages";
            case AddDownedGame:
                return "addDownedGame";
            // Both entry points produce the same name, addObservation; getFrom returns bottomBar
            // or actionButton to tell them apart.
            case AddObservationActionButton:
            case AddObservationBottomBar:
                name = "addObservation";
                break;
            case NewHunt:
                return "newHunt";
            case Hunts:
                return "hunts";
            case NewEvent:
                return "newEvent";
            case Documents:
                return "documents";
            case Subscriptions:
                return "subscriptions";
            case Print:
                return "print";
            case Weather:
                return "weather";
            case AddHuntingLicence:
                return "addHuntingLicence";
            case AddWeaponLicence:
                return "addWeaponLicence";
            case UserProfile:
                return "userProfile";
            case ViewInsurance:
                return "viewInsurance";
            case EditHuntingArea:
                return "editHuntingArea";
            case ViewCustomArea:
                return "viewCustomArea";
            case ActionButtonsShown:
                return "actionButtonsShown";
            case ViewAnimalSeason:
                return "viewAnimalSeason";
            case HuntMemberAssignment:
                return "huntMemberAssignment";
            // Every current constant has a case above, so this is reached only by a constant added
            // without one, which then throws the Kotlin runtime exception instead of returning a
            // name.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return name;
    }

    /**
     * Returns tabbar for the four BottomTab constants other than BottomTabShown, and menu for
     * QuickStart, ShowLeftMenu, ShowRightMenu and Weather; every other constant gives null.
     */
    @Nullable
    public final String getFirebaseEventType() {
        String type;
        switch (this) {
            case BottomTabHunt:
            case BottomTabCalendar:
            case BottomTabMessages:
            case BottomTabMembers:
                type = "tabbar";
                break;
            case QuickStart:
            case ShowLeftMenu:
            case ShowRightMenu:
            case Weather:
                type = "menu";
                break;
            default:
                type = null;
        }
        return type;
    }

    /**
     * Covers exactly the same eight constants as getFirebaseEventType, so a non-null name always
     * comes with a non-null type; for example, BottomTabMessages gives type tabbar and name chat.
     */
    @Nullable
    public final String getFirebaseEventName() {
        String name;
        switch (this) {
            case BottomTabHunt:
                name = "hunt_report";
                break;
            case BottomTabCalendar:
                name = "calendar";
                break;
            case BottomTabMessages:
                name = "chat";
                break;
            case BottomTabMembers:
                name = "members";
                break;
            case QuickStart:
                name = "get_started";
                break;
            case ShowLeftMenu:
                name = "left_menu";
                break;
            case ShowRightMenu:
                name = "right_menu";
                break;
            case Weather:
                name = "weather";
                break;
            default:
                name = null;
        }
        return name;
    }

    /**
     * The same value for every constant, so screens are told apart by getScreenEventName, not by
     * this type.
     */
    @Override
    @NotNull
    public String getType() {
        return "screenName";
    }

    /**
     * Only the two add-observation constants have an origin; all others return an empty string,
     * never null.
     */
    @NotNull
    public final String getFrom() {
        switch (this) {
            case AddObservationBottomBar:
                return "bottomBar";
            case AddObservationActionButton:
                return "actionButton";
            default:
                return "";
        }
    }

    /**
     * True for exactly the eight constants that have a Firebase name; BottomTabShown, for example,
     * has none and gives false.
     */
    public final boolean getSendToFirebase() {
        return getFirebaseEventName() != null;
    }

    /**
     * Unconditionally true for every constant.
     */
    public final boolean getSendToMixedPanel() {
        return true;
    }
}
