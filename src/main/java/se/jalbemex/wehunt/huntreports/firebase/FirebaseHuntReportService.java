/*
 * Keeps one hunt area's hunt reports in step with a Firebase Realtime Database: saves and deletes
 * go out as multi-path update maps, and a child listener turns changed report nodes back into
 * domain objects for the observer. Every database call first goes through withConnection, which
 * waits for the shared FirebaseConnection, resolves the area's hunt-report database path (fetching
 * the area's Firebase config if none is cached) and hands the consumer that database's root
 * reference, or null when no path exists. The fields lastUpdated, query and loading are shared
 * between listening, resuming and stopping. Write callers learn success only through their
 * CompletionListener, which gets false when no reference could be had.
 */
package se.jalbemex.wehunt.huntreports.firebase;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportService;
import se.jalbemex.wehunt.huntreports.HuntReportServiceObserver;
import se.jalbemex.wehunt.huntreports.data.Coordinate;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventPoi;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;

/**
 * Acts as its own ChildEventListener, so the same instance is both attached to and detached from
 * the query.
 */
public class FirebaseHuntReportService extends HuntReportService implements ChildEventListener {
    public static final String HUNT_REPORTS_PATH_FORMAT = "/huntReports/%s";
    /**
     * Paths are built with String.format; for example area "a1" and report "r9" give
     * "/huntReports/a1/r9". The member, event and game formats are relative and are resolved
     * against a report's reference.
     */
    public static final String HUNT_REPORT_PATH_FORMAT = HUNT_REPORTS_PATH_FORMAT + "/%s";
    public static final String MEMBERS_KEY = "members";
    public static final String MEMBER_PATH_FORMAT = MEMBERS_KEY + "/%s";
    public static final String EVENTS_KEY = "events";
    public static final String EVENT_PATH_FORMAT = EVENTS_KEY + "/%s";
    public static final String EVENT_GAMES_PATH_FORMAT = EVENT_PATH_FORMAT + "/games";
    public static final String EVENT_GAME_PATH_FORMAT = EVENT_GAMES_PATH_FORMAT + "/%s";

    public static final String TAG = "HuntReportManager";

    /**
     * Exclusive lower bound on "updated" for the listen query. trackUpdatedAt only raises it, so a
     * restarted listener skips reports already delivered.
     */
    public Long lastUpdated = 0L;
    /**
     * The query this instance is attached to, or null when not listening; resume and stopListening
     * test it.
     */
    public Query query;
    /**
     * True from startListening until listenFromPath attaches (or gives up), so resume does not
     * start a second listener meanwhile.
     */
    public boolean loading;

    public FirebaseHuntReportService(HuntAreaGroup huntArea, HuntReportServiceObserver observer) {
        super(huntArea, observer);
    }

    @Override
    public void save(HuntReport huntReport, HuntReportManager.CompletionListener listener) {
        // The path uses the report's own area and id, and saveReportAtPath writes there directly
        // rather than through childOrPush.
        String path = format(HUNT_REPORT_PATH_FORMAT, huntReport.getHuntAreaId(), huntReport.getId());
        this.withConnection(listener, databaseReference -> saveReportAtPath(path, huntReport, listener, databaseReference));
    }

    @Override
    public void saveEvent(HuntReport report, HuntReportEvent huntReportEvent, HuntReportManager.CompletionListener listener) {
        // Only the area's collection path is given here; saveEventAtPath picks the report node
        // itself, pushing a new key when the report has no id yet.
        String path = format(HUNT_REPORTS_PATH_FORMAT, report.getHuntAreaId());
        this.withConnection(listener, databaseReference -> saveEventAtPath(path, report, huntReportEvent, listener, databaseReference));
    }

    @Override
    public void remove(HuntReport report, HuntReportManager.CompletionListener listener) {
        HashMap<String, Object> updates = new HashMap<>();
        // Deletion is a soft delete: listeners see it as a changed child with deleted true and
        // call notifyRemoved.
        updates.put("updated", ServerValue.TIMESTAMP);
        updates.put("deleted", true);

        String path = format(HUNT_REPORT_PATH_FORMAT, mHuntArea.getEntityId(), report.getId());
        this.withConnection(listener, databaseReference -> {
            // setValue replaces the whole report node, unlike the updateChildren used by the other
            // writes, so only these two fields remain after it.
            databaseReference.child(path).setValue(updates, (error, ref) -> {
                listener.onComplete(error == null);
            });
        });
    }

    @Override
    public void removeEvent(HuntReport report, HuntReportEvent event, HuntReportManager.CompletionListener listener) {
        String path = format(HUNT_REPORT_PATH_FORMAT, report.getHuntAreaId(), report.getId());
        HashMap<String, Object> updates = new HashMap<>();
        updates.put("updated", ServerValue.TIMESTAMP);
        // A null value in an updateChildren map deletes that path; bumping "updated" puts the
        // report past the listeners' startAfter bound so they receive the change.
        updates.put(EVENTS_KEY + "/" + event.getId(), null);

        this.withConnection(listener, databaseReference -> removeEventAtPath(path, updates, listener, databaseReference));
    }

    @Override
    public void destroy() {
        stopListening();
    }

    @Override
    public void resume() {
        // Starts only when neither attached nor attaching, so repeated resumes do not stack
        // listeners.
        if (query == null && !loading) {
            startListening();
        }
    }

    @Override
    public void getAll(long updatedSince) {
        // Sets the bound before listening; listenFromPath detaches any previous query before
        // attaching the new one.
        this.lastUpdated = updatedSince;
        startListening();
    }

    public final void startListening() {
        // Set before the connection is requested; listenFromPath clears it, and the catch below
        // clears it when requesting the connection throws.
        loading = true;
        try {
            String path = format(HUNT_REPORTS_PATH_FORMAT, mHuntArea.getEntityId());
            this.withConnection(databaseReference -> listenFromPath(path, databaseReference));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            loading = false;
        }

    }

    public final void withConnection(Consumer<DatabaseReference> consumer) {
        FirebaseConnection firebaseConnection = FirebaseConnection.sharedInstance();
        // connectToDatabase runs once the shared connection calls back; the consumer may then
        // receive null.
        firebaseConnection.getConnection(() -> connectToDatabase(firebaseConnection, consumer));
    }

    /**
     * A write's connection: when no database reference can be had, the listener completes with
     * false and the consumer is not called.
     */
    public final void withConnection(HuntReportManager.CompletionListener listener, Consumer<DatabaseReference> consumer) {
        withConnection(databaseReference -> {
            if (databaseReference == null) {
                listener.onComplete(false);
            } else {
                consumer.accept(databaseReference);
            }
        });
    }

    public final void connectToDatabase(FirebaseConnection firebaseConnection, Consumer<DatabaseReference> consumer) {
        withHuntReportsPath(huntReportsPath -> {
            if (huntReportsPath != null) {
                // The resolved hunt-report path selects the database instance, and its root
                // reference is what every relative path in this class is joined to.
                DatabaseReference databaseReference = firebaseConnection.getDatabase(huntReportsPath).getReference();
                consumer.accept(databaseReference);
            } else {
                // Reaching here means no hunt-report path was configured even after refreshing,
                // which the two withConnection callers treat as failure.
                consumer.accept(null);
            }
        });
    }

    public final void withHuntReportsPath(Consumer<String> consumer) {
        // A cached path is used at once; otherwise the area refreshes its Firebase config and the
        // path is read from that result, which may still be null.
        final String existingPath = mHuntArea.getFirebaseDatabaseConfiguration().getHuntReports();
        if (existingPath != null) {
            consumer.accept(existingPath);
            return;
        }
        mHuntArea.updateFirebaseConfig(configuration -> consumer.accept(configuration.getHuntReports()));
    }

    public final void stopListening() {
        if (query != null) {
            // Detaching before clearing the field stops callbacks from arriving after destroy or
            // cancellation.
            query.removeEventListener(this);
            query = null;
        }

        loading = false;
    }

    public final void removeEventAtPath(String path, HashMap<String, Object> updates, HuntReportManager.CompletionListener listener, DatabaseReference databaseReference) {
        // The path is the full report path, and the update keys such as "events/<id>" are relative
        // to it.
        DatabaseReference report = databaseReference.child(path);
        writeUpdates(updates, report, listener);
    }

    public final void saveEventAtPath(String path, HuntReport report, HuntReportEvent event, HuntReportManager.CompletionListener listener, DatabaseReference databaseReference) {
        // Reads the report node, or a freshly pushed key when the report has no id, so a new
        // report and its first event are written in one update.
        DatabaseReference update = childOrPush(path, report.getId(), databaseReference);

        HashMap<String, Object> updates = new HashMap<>();
        // putReport must run before putEvent: it assigns ids to the report's members, so an event
        // reporter who is also in the members list keeps that id instead of being pushed again.
        putReport(report, updates, update);
        putEvent(event, updates, update);
        writeUpdates(updates, update, listener);
    }

    public final void saveReportAtPath(String path, HuntReport report, HuntReportManager.CompletionListener listener, DatabaseReference databaseReference) {
        DatabaseReference update = databaseReference.child(path);
        HashMap<String, Object> updates = new HashMap<>();
        putReport(report, updates, update);
        writeUpdates(updates, update, listener);
    }

    public final void writeUpdates(HashMap<String, Object> updates, DatabaseReference update, HuntReportManager.CompletionListener listener) {
        // All keys in the map are applied together as one multi-path update; the listener gets
        // true only when Firebase reports no error.
        update.updateChildren(updates, (error, ref) -> listener.onComplete(error == null));
    }

    public final void listenFromPath(String path, DatabaseReference databaseReference) {
        // A null reference means no hunt-report path was available, so loading is just cleared and
        // nothing is attached.
        if (databaseReference == null) {
            loading = false;
            return;
        }
        if (query != null) {
            query.removeEventListener(this);
        }
        // Matches only reports whose "updated" is strictly greater than lastUpdated: with
        // lastUpdated 1000, a report at 1000 is skipped and one at 1001 is delivered. The initial
        // 0L delivers all reports with a positive timestamp.
        query = databaseReference.child(path).orderByChild("updated").startAfter(lastUpdated);
        query.addChildEventListener(this);
        loading = false;
    }

    public final DatabaseReference childOrPush(String path, String id, DatabaseReference databaseReference) {
        // push() only makes a new unique key locally without writing, so the key can be used in
        // update-map paths. For example, id "m1" gives members/m1, and a null id gives
        // members/<new key>.
        DatabaseReference childReference = databaseReference.child(path);
        if (id != null) {
            return childReference.child(id);
        } else {
            return childReference.push();
        }
    }

    public final void putReport(HuntReport huntReport, HashMap<String, Object> updates, DatabaseReference databaseReference) {
        // Creation fields are written only for new reports (null id); since updateChildren touches
        // only listed keys, an existing report keeps its stored creation data.
        if (huntReport.getId() == null) {
            updates.put("created", ServerValue.TIMESTAMP);
            updates.put("createdBy", huntReport.getCreatedBy());
            updates.put("huntAreaId", huntReport.getHuntAreaId());
            updates.put("huntId", huntReport.getHuntId());
        }
        updates.put("updated", ServerValue.TIMESTAMP);
        // Stored lower-case; parseReport upper-cases it again for HuntReportState.valueOf.
        updates.put("state", huntReport.getState().toString().toLowerCase());
        // A null start or end time is written as null, which deletes the stored child.
        updates.put("startsAt", huntReport.getStartsAt() != null ? huntReport.getStartsAt().getTime() : null);
        updates.put("endsAt", huntReport.getEndsAt() != null ? huntReport.getEndsAt().getTime() : null);
        updates.put("customTitle", huntReport.getCustomTitle());
        updates.put("comment", huntReport.getComment());
        updates.put("hours", huntReport.getHours());

        for (HuntReportMember member : huntReport.getMembers()) {
            putMember(member, updates, databaseReference);
        }
        // Each removed member's node is deleted by putting null at members/<id>.
        for (HuntReportMember member : huntReport.getRemovedMembers()) {
            String memberId = member.getId();
            String path = format(MEMBER_PATH_FORMAT, memberId);
            updates.put(path, null);
        }
    }

    public final String putMember(HuntReportMember huntReportMember, HashMap<String, Object> updates, DatabaseReference databaseReference) {
        // format with no arguments leaves "members" unchanged, since the key has no placeholders.
        DatabaseReference memberRef = childOrPush(format(MEMBERS_KEY), huntReportMember.getId(), databaseReference);

        String key = memberRef.getKey();
        String path = format(MEMBER_PATH_FORMAT, key);
        // Kept, so the same member put again in this update (as an event's reporter) is not pushed twice.
        huntReportMember.setId(key);

        updates.put(path.concat("/userId"), huntReportMember.getUserId());
        updates.put(path.concat("/name"), huntReportMember.getName());

        return memberRef.getKey();
    }

    public final void putEvent(HuntReportEvent event, HashMap<String, Object> updates, DatabaseReference databaseReference) {
        // The event node lives under the report reference's "events" child, pushed when the event
        // has no id.
        DatabaseReference update = childOrPush(format(EVENTS_KEY), event.getId(), databaseReference);
        String path = format(EVENT_PATH_FORMAT, update.getKey());

        // createdBy is written only when the event is new, so edits do not overwrite it.
        if (event.getId() == null) {
            updates.put(path.concat("/createdBy"), event.getCreatedBy());
        }

        // Timestamp and coordinate are dereferenced without null checks, so every saved event must
        // carry both.
        updates.put(path.concat("/timestamp"), event.getTimestamp().getTime());
        updates.put(path.concat("/useTimeInTimestamp"), event.isUseTimeInTimestamp());
        updates.put(path.concat("/eventType"), event.getType().toString().toLowerCase());
        updates.put(path.concat("/comment"), event.getComment());
        updates.put(path.concat("/poiId"), event.getPoi() != null ? event.getPoi().getId() : null);
        updates.put(path.concat("/poiName"), event.getPoi() != null ? event.getPoi().getName() : null);
        updates.put(path.concat("/poiType"), event.getPoi() != null ? event.getPoi().getType() : null);
        updates.put(path.concat("/latitude"), event.getCoordinate().getLatitude());
        updates.put(path.concat("/longitude"), event.getCoordinate().getLongitude());

        // Games are keyed under this event's key, so games of a new event land under its
        // just-pushed key in the same update.
        for (HuntReportEventGame game : event.getGames()) {
            putGame(game, updates, databaseReference, update.getKey());
        }

        for (HuntReportEventGame game : event.getRemovedGames()) {
            markGameRemoved(game, updates, update.getKey());
        }

        String reportedByMemberId = null;
        if (event.getReportedBy() != null) {
            reportedByMemberId = event.getReportedBy().getId();
            // A reporter without an id is written as a new member, and the pushed key links the
            // event to it. A null reporter stores null, which clears the field.
            if (reportedByMemberId == null) {
                reportedByMemberId = putMember(event.getReportedBy(), updates, databaseReference);
            }
        }

        updates.put(path.concat("/reportedByMemberId"), reportedByMemberId);
    }

    public final void markGameRemoved(HuntReportEventGame game, HashMap<String, Object> updates, String eventId) {
        String path = format(EVENT_GAME_PATH_FORMAT, eventId, game.getId());
        updates.put(path, null);
    }

    public final void putGame(HuntReportEventGame game, HashMap<String, Object> updates, DatabaseReference databaseReference, String eventId) {
        // Uses the report reference passed in, so the games path "events/<eventId>/games" is
        // resolved under the report.
        DatabaseReference update = childOrPush(format(EVENT_GAMES_PATH_FORMAT, eventId), game.getId(), databaseReference);
        String path = format(EVENT_GAME_PATH_FORMAT, eventId, update.getKey());

        // The stored external id is always this game's database key; the object's own field is
        // filled with that key only when it has none.
        updates.put(path.concat("/viltrapportExternalId"), update.getKey());
        updates.put(path.concat("/animalId"), game.getAnimalId());
        updates.put(path.concat("/animalName"), game.getAnimalName());
        updates.put(path.concat("/count"), game.getCount());

        if (game.getViltrapportExternalId() == null) {
            game.setViltrapportExternalId(update.getKey());
        }
    }

    @Override
    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String s) {
        // Deleted reports arrive as removals. A report that fails to parse is recorded to
        // Crashlytics and skipped, and it does not advance lastUpdated.
        try {
            HuntReport huntReport = parseReport(snapshot);
            if (huntReport.isDeleted()) {
                notifyRemoved(huntReport);
            } else {
                notifyAdded(huntReport);
            }
            trackUpdatedAt(huntReport);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }

    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String s) {
        try {
            // Same handling as onChildAdded, except a live report is reported as an update.
            HuntReport huntReport = parseReport(snapshot);
            if (huntReport.isDeleted()) {
                notifyRemoved(huntReport);
            } else {
                notifyUpdated(huntReport);
            }
            trackUpdatedAt(huntReport);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    public final HuntReport parseReport(DataSnapshot snapshot) throws Exception {
        FirebaseHuntReport firebaseReport = requireValue(snapshot, FirebaseHuntReport.class);
        firebaseReport.validate();

        HuntReport report = new HuntReport();
        report.setId(snapshot.getKey());
        // A deleted report carries only its id, updatedAt and the deleted flag; the block below is
        // skipped.
        report.setUpdatedAt(new Date(firebaseReport.getUpdated()));
        report.setDeleted(firebaseReport.isDeleted());

        if (!report.isDeleted()) {
            report.setCustomTitle(firebaseReport.getCustomTitle());
            report.setComment(firebaseReport.getComment());
            // valueOf throws on an unknown state string; the onChild callbacks catch this and drop
            // the report.
            report.setState(HuntReportState.valueOf(firebaseReport.getState().toUpperCase()));
            report.setHours(firebaseReport.getHours());
            report.setStartsAt(firebaseReport.getStartsAt() != null ? new Date(firebaseReport.getStartsAt()) : null);
            report.setEndsAt(firebaseReport.getEndsAt() != null ? new Date(firebaseReport.getEndsAt()) : null);
            report.setCreatedBy(firebaseReport.getCreatedBy());
            report.setCreatedAt(new Date(firebaseReport.getCreated()));
            report.setHuntAreaId(firebaseReport.getHuntAreaId());
            report.setHuntId(firebaseReport.getHuntId());

            // Members are parsed before events because parseEvent resolves each reporter through
            // report.getMemberWithId.
            report.setMembers(parseMembers(snapshot.child(MEMBERS_KEY)));
            report.setEvents(parseEvents(snapshot.child(EVENTS_KEY), report));
        }

        return report;
    }

    public final List<HuntReportMember> parseMembers(DataSnapshot dataSnapshot) throws Exception {
        List<HuntReportMember> members = new ArrayList<>();
        Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
        while (itr.hasNext()) {
            DataSnapshot snapshot = itr.next();
            HuntReportMember huntReportMember = parseMember(snapshot);
            members.add(huntReportMember);
        }
        return members;
    }

    public final HuntReportMember parseMember(DataSnapshot snapshot) throws Exception {
        FirebaseHuntReportMember firebaseMember = requireValue(snapshot, FirebaseHuntReportMember.class);

        HuntReportMember huntReportMember = new HuntReportMember();
        // The member id is the node key, which is the key putMember wrote under.
        huntReportMember.setId(snapshot.getKey());
        huntReportMember.setName(firebaseMember.getName());
        huntReportMember.setUserId(firebaseMember.getUserId());

        return huntReportMember;
    }

    public final List<HuntReportEvent> parseEvents(DataSnapshot dataSnapshot, HuntReport huntReport) throws Exception {
        List<HuntReportEvent> events = new ArrayList<>();
        for (DataSnapshot eventSnapshot : dataSnapshot.getChildren()) {
            HuntReportEvent event = parseEvent(eventSnapshot, huntReport);
            events.add(event);
        }

        return events;
    }

    public final HuntReportEvent parseEvent(DataSnapshot snapshot, HuntReport report) throws Exception {
        FirebaseHuntReportEvent firebaseEvent = requireValue(snapshot, FirebaseHuntReportEvent.class);
        String reportedByMemberId = firebaseEvent.getReportedByMemberId();

        HuntReportEvent event = new HuntReportEvent();
        event.setId(snapshot.getKey());
        // Event types are stored lower-case and upper-cased here to match the enum constant names.
        event.setType(HuntReportEventType.valueOf(firebaseEvent.getEventType().toUpperCase()));
        event.setReportedBy(report.getMemberWithId(reportedByMemberId));
        event.setComment(firebaseEvent.getComment());
        event.setCreatedBy(firebaseEvent.getCreatedBy());
        event.setTimestamp(new Date(firebaseEvent.getTimestamp()));
        event.setUseTimeInTimestamp(firebaseEvent.isUseTimeInTimestamp());

        // A POI is built only when poiId is present; a stored name or type without an id is
        // ignored.
        if (firebaseEvent.getPoiId() != null) {
            HuntReportEventPoi poi = new HuntReportEventPoi(firebaseEvent.getPoiId(), firebaseEvent.getPoiName(), firebaseEvent.getPoiType());
            event.setPoi(poi);
        }
        event.setCoordinate(new Coordinate(firebaseEvent.getLatitude(), firebaseEvent.getLongitude()));
        // A missing "games" child yields an empty snapshot and so an empty list.
        event.setGames(parseGames(snapshot.child("games")));

        return event;
    }

    public final List<HuntReportEventGame> parseGames(DataSnapshot dataSnapshot) throws Exception {
        List<HuntReportEventGame> games = new ArrayList<>();
        Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
        while (itr.hasNext()) {
            DataSnapshot snapshot = itr.next();
            HuntReportEventGame game = parseGame(snapshot);
            games.add(game);
        }

        return games;
    }

    public final HuntReportEventGame parseGame(DataSnapshot snapshot) throws Exception {
        FirebaseHuntReportEventGame firebaseGame = requireValue(snapshot, FirebaseHuntReportEventGame.class);

        HuntReportEventGame game = new HuntReportEventGame();
        // The game id comes from the node key, while the external id is read from its stored
        // field.
        game.setId(snapshot.getKey());
        game.setCount(firebaseGame.getCount());
        game.setAnimalId(firebaseGame.getAnimalId());
        game.setAnimalName(firebaseGame.getAnimalName());
        game.setViltrapportExternalId(firebaseGame.getViltrapportExternalId());

        return game;
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        // Not used
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        // Not used
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // Clearing query and loading lets a later resume attach a fresh listener.
        Log.w(TAG, "Failed to load HuntReports from Firebase.");
        stopListening();
    }

    public final void trackUpdatedAt(HuntReport report) {
        // Only raises the bound: with lastUpdated 2000, a report at 1500 leaves it at 2000, so
        // callbacks in any order never move it back.
        long updated = report.getUpdatedAt().getTime();
        if (updated > lastUpdated) {
            lastUpdated = updated;
        }
    }

    public final <T> T requireValue(@NonNull DataSnapshot snapshot, @NonNull Class<T> clazz) throws Exception {
        // getValue returns null when no data exists at the snapshot; that becomes an exception,
        // which the callers propagate up to the onChild handlers.
        T t = snapshot.getValue(clazz);
        if (t == null) {
            throw new IllegalArgumentException("Failed to get value from firebase. Value is null.");
        }
        return t;
    }

    public final String format(String format, Object... args) {
        // Thin wrapper over String.format; with only %s placeholders, the default locale does not
        // change the result.
        return String.format(format, args);
    }
}
