/*
 * Backs an Android screen that creates or edits one event of a hunt report. newEvent or editEvent
 * must run first, because they set currentReport and currentEvent, which nearly all other methods
 * read or change. Setters write into the event and then post the new value to a LiveData that the
 * UI observes. Animals, members and PoIs for the pickers are loaded on first request and cached in
 * fields. save passes the report and event to HuntReportManager; on success it may send a created
 * message and then saves unsent Viltrapport reports one at a time before the callback gets true.
 */
package se.jalbemex.wehunt.huntreports.ui.viewModels;

import android.app.Application;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.pois.PassPoIType;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.TowerPoIType;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.data.Coordinate;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventPoi;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;
import se.jalbemex.wehunt.huntreports.ui.HuntReportEventCreatedMessage;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.viltrapport.Report;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

public class HuntReportEventViewModel extends AndroidViewModel
{
	/**
	 * Set once in the constructor from the hunt area id; the manager is looked up for that same
	 * area group.
	 */
	private final HuntReportManager reportManager;
	private final HuntAreaGroup huntAreaGroup;
	private final User user;

	/**
	 * Null until newEvent or editEvent runs, so any method that reads it needs one of those called
	 * first.
	 */
	private HuntReport currentReport;
	private HuntReportEvent currentEvent;
	/**
	 * Stays null when the report has no hunt id; then getMembers loads from the hunt area group
	 * and isNewEvent returns false.
	 */
	private HuntGroup hunt;
	/**
	 * Filled on the first getPois call, together with selectedPoiIndex, and then reused.
	 */
	private List<PoI> pois;
	/**
	 * Holds -1 when the event has no PoI or its PoI is not in the list; setPoiIndex does not
	 * update it.
	 */
	private int selectedPoiIndex;
	/**
	 * Null until the getMembers load callback arrives; getSelectedMemberIndex iterates it, so
	 * members must be loaded first.
	 */
	private List<HCUser> members;
	/**
	 * Null until the first getAnimals call; loadAnimals sets it to an empty list before the
	 * network call, so a second request during loading is answered at once with what is there.
	 */
	private List<Animal> animals;
	private final MutableLiveData<HuntReportEventPoi> poiLiveData = new MutableLiveData<>();
	private final MutableLiveData<Coordinate> coordinateLiveData = new MutableLiveData<>();
	private final MutableLiveData<Date> dateLiveData = new MutableLiveData<>();
	private final MutableLiveData<Date> timeLiveData = new MutableLiveData<>();
	private final MutableLiveData<Boolean> canSetTimeLiveData = new MutableLiveData<>();
	private final MutableLiveData<HuntReportMember> reportedByLiveData = new MutableLiveData<>();
	private final MutableLiveData<List<HuntReportEventGame>> gamesLiveData = new MutableLiveData<>();
	private final MutableLiveData<Boolean> loadingGames = new MutableLiveData<>();
	/**
	 * Starts as an empty list that several methods change in place; a report with id 0 counts as
	 * not yet sent.
	 */
	private final MutableLiveData<List<Report>> viltrapportReports = new MutableLiveData<>(new ArrayList<>());
	private final Viltrapport viltrapport;

	public HuntReportEventViewModel(Application application, String huntAreaId)
	{
		super(application);

		this.huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaId);
		this.reportManager = HuntReportManager.getInstance(huntAreaGroup);
		// Stays null when no hunt area group is found for the id; isConnectedToViltrapport then
		// returns false.
		this.viltrapport = huntAreaGroup != null ? Viltrapport.getInstance(huntAreaGroup.getEntityId()) : null;
		// The user is read here so that createOrLoadReport and newEvent can stamp its entity id
		// later.
		this.user = this.getCurrentUser();
	}

	public LiveData<Boolean> canSetTime()
	{
		return canSetTimeLiveData;
	}

	/**
	 * The event is looked up by id in the report returned by createOrLoadReport. Only PoI,
	 * coordinate and games are pushed to their LiveData here; date, time, reporter and canSetTime
	 * are not.
	 */
	public void editEvent(String huntReportId, String eventId)
	{
		currentReport = createOrLoadReport(huntReportId);
		currentEvent = currentReport.getEventById(eventId);

		if(currentReport.getHuntId() != null)
		{
			hunt = HuntDataManager.sharedInstance().getHuntGroupWithId(currentReport.getHuntId());
		}

		poiLiveData.setValue(currentEvent.getPoi());
		coordinateLiveData.setValue(currentEvent.getCoordinate());
		gamesLiveData.setValue(currentEvent.getGames());

		// Viltrapport reports are fetched only when the area is connected and the subscription has
		// the integration feature.
		if(isConnectedToViltrapport() && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration))
		{
			loadViltrapportReports();
		}
	}

	/**
	 * A new game always starts with count 1. The event's game list is posted again so observers
	 * redraw.
	 */
	public void addGame(Animal animal)
	{
		HuntReportEventGame game = new HuntReportEventGame();
		game.setAnimalId(animal.getAnimalId());
		game.setAnimalName(animal.getName());
		game.setCount(1l);
		currentEvent.addGame(game);

		gamesLiveData.setValue(currentEvent.getGames());
	}

	/**
	 * The first call starts a fetch; later calls filter the cached list. The callback never
	 * receives animals already added as games on this event.
	 */
	public void getAnimals(GetAnimalsCallback callback)
	{
		if(animals == null)
		{
			loadAnimals(callback);
		}
		else
		{
			callback.onAnimalsLoaded(this.getAvailableAnimals());
		}
	}

	public LiveData<HuntReportEventPoi> getPoi()
	{
		return poiLiveData;
	}

	public LiveData<Coordinate> getCoordinate()
	{
		return coordinateLiveData;
	}

	public LiveData<Date> getDate()
	{
		return dateLiveData;
	}

	public LiveData<HuntReportMember> getReportedBy()
	{
		return reportedByLiveData;
	}

	public LiveData<List<HuntReportEventGame>> getGames()
	{
		return gamesLiveData;
	}

	/**
	 * Returns the distance in meters from the hunter's most recent location, computed with
	 * Location.distanceBetween. Returns -1 when there is no hunter location or the PoI has no
	 * location.
	 */
	public float getDistanceToPoi(PoI poi)
	{
		Location location = null;
		Location poiLocation = null;
		Location currentHunterLocation = HunterLocationManager.instance().getMostRecentHunterLocation();

		if(currentHunterLocation != null)
		{
			if((poiLocation = poi.getLocation()) != null)
			{
				float[] result = new float[1];
				location = currentHunterLocation;
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), poiLocation.getLatitude(), poiLocation.getLongitude(), result);
				return result[0];
			}
		}

		return -1f;
	}

	public HuntReportEvent getEvent()
	{
		return currentEvent;
	}

	public HuntGroup getHunt()
	{
		return hunt;
	}

	public HuntAreaGroup getHuntArea()
	{
		return huntAreaGroup;
	}

	/**
	 * Once loaded, members are returned from the cache without a network call. Otherwise they load
	 * from the hunt when one is set, else from the hunt area group, at high network priority.
	 */
	public void getMembers(GetMembersCallback callback)
	{
		List<HCUser> members;

		if((members = this.members) != null)
		{
			callback.onMembersLoaded(members);
		}
		else
		{
			HCGroup group = hunt != null ? hunt : huntAreaGroup;
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.<HCEntity.HCEntityOptions>of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

			group.loadMembersWithOptions(options, (group1, members1, error) ->
			{
				this.onMembersLoaded(callback, group1, members1, error);
			});
		}

	}

	/**
	 * Sorting runs once; selectedPoiIndex is taken from the event's PoI against that sorted list.
	 */
	public List<PoI> getPois()
	{
		if(pois == null)
		{
			pois = this.loadSortedPois();
			selectedPoiIndex = this.findPoiIndex(currentEvent.getPoi(), pois);
		}

		return pois;
	}

	/**
	 * Matches the reporter's user id against member entity ids and returns the position in
	 * members, or -1 when there is no reporter, no user id or no match.
	 */
	public int getSelectedMemberIndex()
	{
		HuntReportMember member = null;
		int selectedMemberIndex = -1;

		if((member = currentEvent.getReportedBy()) != null)
		{
			if(member.getUserId() != null)
			{
				for(int i = 0; i < members.size(); i ++)
				{
					if(members.get(i).getEntityId().equals(member.getUserId()))
					{
						selectedMemberIndex = i;
						break;
					}
				}
			}
		}

		return selectedMemberIndex;
	}

	public int getSelectedPoiIndex()
	{
		return this.selectedPoiIndex;
	}

	public LiveData<Date> getTime()
	{
		return timeLiveData;
	}

	public Date getTimestamp()
	{
		return currentEvent.getTimestamp();
	}

	public LiveData<List<Report>> getViltrapportReports()
	{
		return viltrapportReports;
	}

	public boolean isConnectedToViltrapport()
	{
		return viltrapport != null && viltrapport.isConnected();
	}

	/**
	 * A game counts as sent when any loaded report for the same animal id has a positive id.
	 */
	public boolean isGameSentToViltrapport(HuntReportEventGame game)
	{
		List<Report> reports = viltrapportReports.getValue();

		for (Report report : reports)
		{
			if (report.getAnimalId().equals(game.getAnimalId()))
			{
				if(report.getId() > 0)
				{
					return true;
				}
			}
		}

		return false;
	}

	public LiveData<Boolean> isLoadingGames()
	{
		return loadingGames;
	}

	/**
	 * Compares the event PoI's id with each PoI entity id and returns the first match, or -1 when
	 * poi is null or not found.
	 */
	private int findPoiIndex(HuntReportEventPoi poi, List<PoI> pois)
	{
		int poiIndex = -1;

		if(poi != null)
		{
			for(int i = 0; i < pois.size(); i ++)
			{
				if(pois.get(i).getEntityId().equals(poi.getId()))
				{
					poiIndex = i;
					break;
				}
			}
		}

		return poiIndex;
	}

	/**
	 * Builds a fresh event stamped with the current time and with time of day enabled. eventType
	 * must match a HuntReportEventType constant name, otherwise valueOf throws
	 * IllegalArgumentException.
	 */
	public void newEvent(String eventType, String huntReportId)
	{
		currentReport = createOrLoadReport(huntReportId);

		if(currentReport.getHuntId() != null)
		{
			hunt = HuntDataManager.sharedInstance().getHuntGroupWithId(currentReport.getHuntId());
		}

		currentEvent = new HuntReportEvent();
		currentEvent.setCreatedBy(user.getEntityId());
		currentEvent.setType(HuntReportEventType.valueOf(eventType));
		currentEvent.setTimestamp(new Date());
		currentEvent.setUseTimeInTimestamp(true);

		// The report's existing member for this user is reused. Otherwise a new member is made,
		// and it is not added to the report's member list here, unlike in setReportedBy.
		HuntReportMember member = currentReport.getMemberWithUserId(user.getEntityId());
		if(member == null)
		{
			member = new HuntReportMember();
			member.setName(user.getFullName(WeHuntApplication.getContext()));
			member.setUserId(user.getEntityId());
		}
		currentEvent.setReportedBy(member);

		poiLiveData.setValue(currentEvent.getPoi());
		coordinateLiveData.setValue(currentEvent.getCoordinate());
		gamesLiveData.setValue(currentEvent.getGames());
	}

	/**
	 * Delegates to the manager with the current report and event; the result is passed through
	 * unchanged.
	 */
	public void remove(OnRemoveCompleteCallback callback)
	{
		reportManager.removeEvent(currentReport, currentEvent, result -> callback.onRemoveComplete(result));
	}

	/**
	 * Reports for the same animal are removed from the list in place, and viltrapportReports is
	 * not posted, so its observers are not notified.
	 */
	public void removeGame(HuntReportEventGame game)
	{
		currentEvent.removeGame(game);

		List<Report> reports = this.getReportsForGame(game);
		for (Report report : reports)
		{
			viltrapportReports.getValue().remove(report);
		}

		gamesLiveData.setValue(currentEvent.getGames());
	}

	/**
	 * An exception thrown before the manager's callback runs is reported as false, so the callback
	 * still gets an answer.
	 */
	public void save(Consumer<Boolean> callback)
	{
		try
		{
			reportManager.saveEvent(currentReport, currentEvent, result -> onSaveResult(callback, result));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callback.accept(false);
		}
	}

	/**
	 * The flag goes into the event as well, so it decides whether the saved timestamp keeps the
	 * time of day.
	 */
	public void setCanSetTime(boolean canSetTime)
	{
		currentEvent.setUseTimeInTimestamp(canSetTime);
		canSetTimeLiveData.setValue(canSetTime);
	}

	public void setComment(String comment)
	{
		currentEvent.setComment(comment);
	}

	public void setCoordinate(Coordinate coordinate)
	{
		currentEvent.setCoordinate(coordinate);
		coordinateLiveData.setValue(coordinate);
	}

	/**
	 * Keeps the old time of day and takes the calendar day from date. For example, an old
	 * timestamp at 14:35:20 and a picked day at midnight give that picked day at 14:35:20. With no
	 * old timestamp, date is used as is.
	 */
	public void setDate(Date date)
	{
		Date newTimestamp = date;
		Date oldTimestamp = currentEvent.getTimestamp();

		if(oldTimestamp != null)
		{
			Calendar oldCal = Calendar.getInstance();
			oldCal.setTime(oldTimestamp);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
			calendar.set(Calendar.SECOND, oldCal.get(Calendar.SECOND));

			newTimestamp = calendar.getTime();
		}

		currentEvent.setTimestamp(newTimestamp);
		dateLiveData.setValue(newTimestamp);
	}

	/**
	 * Changes the game object in place, then reposts the list so observers see the new count.
	 */
	public void setGameCount(HuntReportEventGame game, int count)
	{
		game.setCount(count);
		gamesLiveData.setValue(currentEvent.getGames());
	}

	/**
	 * An index of -1 clears both PoI and coordinate. Any other index reads pois, which getPois
	 * must have filled, and the coordinate is built from that PoI's location.
	 */
	public void setPoiIndex(int index)
	{
		PoI poi = null;
		HuntReportEventPoi huntReportEventPoi = null;

		if(index == -1)
		{
			currentEvent.setPoi(null);
			currentEvent.setCoordinate(null);
		}
		else
		{
			poi = pois.get(index);

			huntReportEventPoi = new HuntReportEventPoi();
			huntReportEventPoi.setId(poi.getEntityId());
			huntReportEventPoi.setName(poi.getName());
			huntReportEventPoi.setType(poi.getPoIType().getType());

			currentEvent.setPoi(huntReportEventPoi);
			currentEvent.setCoordinate(new Coordinate(poi.getLocation()));
		}

		poiLiveData.setValue(currentEvent.getPoi());
		coordinateLiveData.setValue(currentEvent.getCoordinate());
	}

	/**
	 * A previous reporter with a null id is removed from the report's members. A null user clears
	 * the reporter. Otherwise the report's existing member for that user is reused, or a new one
	 * is created and added.
	 */
	public void setReportedBy(HCUser user)
	{
		HuntReportMember oldMember = null;

		if((oldMember = currentEvent.getReportedBy()) != null)
		{
			if(oldMember.getId() == null)
			{
				currentReport.getMembers().remove(oldMember);
			}
		}

		HuntReportMember newMember = null;

		if(user != null)
		{
			String userId = user.getEntityId();

			if((newMember = currentReport.getMemberWithUserId(userId)) == null)
			{
				newMember = new HuntReportMember();
				newMember.setUserId(userId);
				newMember.setName(user.getFullName(WeHuntApplication.getContext()));

				currentReport.getMembers().add(newMember);
			}
		}

		currentEvent.setReportedBy(newMember);
		reportedByLiveData.setValue(newMember);
	}

	/**
	 * Replaces only hour and minute and keeps the day and seconds, so 09:15:42 with setTime(17, 5)
	 * becomes 17:05:42 on the same day. The event must already have a timestamp.
	 */
	public void setTime(int hour, int minute)
	{
		Calendar calendar = null;
		Date time = null;

		calendar = Calendar.getInstance();
		calendar.setTime(currentEvent.getTimestamp());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		time = calendar.getTime();

		currentEvent.setTimestamp(time);
		timeLiveData.setValue(time);
	}

	public void setViltrapportReports(List<Report> reports)
	{
		viltrapportReports.setValue(reports);
	}

	/**
	 * The message carries the event type, its games, the hunt and the current user.
	 */
	private void sendCreatedMessage()
	{
		HuntReportEventCreatedMessage.Builder builder = new HuntReportEventCreatedMessage.Builder(this.getApplication())
		.ofType(currentEvent.getType())
		.forGames(currentEvent.getGames())
		.inHunt(hunt)
		.byUser(user);

		builder.build().send();
	}

	private boolean isAnimalInGames(Animal animal)
	{
		for(HuntReportEventGame game : currentEvent.getGames())
		{
			if(game.getAnimalId().equals(animal.getAnimalId()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs a hunt and an event without an id; onSaveResult uses it to decide whether to send the
	 * created message.
	 */
	private boolean isNewEvent()
	{
		return hunt != null && currentEvent.getId() == null;
	}

	/**
	 * Looks for any loaded report whose id is still 0.
	 */
	private boolean hasUnsentReports()
	{
		List<Report> reports = viltrapportReports.getValue();

		for (Report report : reports)
		{
			if(report.getId() == 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Only pass and tower PoIs are offered; types are compared by reference with the shared type
	 * instances.
	 */
	private boolean isSupportedPoi(PoI poi)
	{
		return poi.getPoIType() == PassPoIType.type() || poi.getPoIType() == TowerPoIType.type();
	}

	private void loadAnimals(GetAnimalsCallback callback)
	{
		// Observers see loading as true until either delegate method sets it back to false.
		loadingGames.setValue(true);

		this.animals = new ArrayList<>();

		HashMap<String,String> parameters = new HashMap<>();
		// The server function gets an upper-case country code and a lower-case language code.
		parameters.put("countryCode", DateUtils.getCurrentCountry(WeHuntApplication.getContext()).toUpperCase());
		parameters.put("languageCode", Locale.getDefault().getLanguage().toLowerCase());

		HCFunction.executeFunctionWithName("LoadAnimals", parameters, new HCFunction.FunctionDelegate()
		{
			@Override
			public void functionExecutionError(Error error)
			{
				loadingGames.setValue(false);
				callback.onAnimalsLoaded(getAvailableAnimals());
			}

			@Override
			public void functionExecutionSuccessful(String uniqueId, byte[] result)
			{
				// On a null result or an unparseable array, the callback gets whatever is in
				// animals, as on error.
				if(result == null)
				{
					functionExecutionError(null);
					return;
				}

				JSONArray array;
				JSONObject object;
				Animal animal;
				HuntableAnimal huntableAnimal;

				try
				{
					array = new JSONArray(new String(result, StandardCharsets.UTF_8));
				}
				catch(JSONException e)
				{
					functionExecutionError(null);
					return;
				}

				// A malformed entry is skipped, the rest are still loaded
				for(int i = 0; i < array.length(); i ++)
				{
					try
					{
						object = array.getJSONObject(i);
						huntableAnimal = new HuntableAnimal(object);
						animal = Animal.animalFromHuntableAnimal(huntableAnimal);

						// Duplicates are dropped according to Animal's equals.
						if(!animals.contains(animal))
						{
							animals.add(animal);
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				// Animals are sorted by name before the first callback.
				animals.sort(Comparator.comparing(h ->
				{
					return h.getName();
				}));

				loadingGames.setValue(false);
				callback.onAnimalsLoaded(getAvailableAnimals());
			}
		});
	}

	private void onMembersLoaded(GetMembersCallback callback, HCGroup group, List<HCUser> members, Error error)
	{
		// Whatever list arrives is cached, so later getMembers calls answer without loading.
		this.members = members;
		callback.onMembersLoaded(members);
	}

	/**
	 * Filters the cached animals against the event's games, so each call reflects the games
	 * present at that moment.
	 */
	private List<Animal> getAvailableAnimals()
	{
		List<Animal> availableAnimals = new ArrayList<>();

		for(Animal animal : animals)
		{
			if(!this.isAnimalInGames(animal))
			{
				availableAnimals.add(animal);
			}
		}

		return availableAnimals;
	}

	/**
	 * Each report is tagged with the game's animal id, which is how isGameSentToViltrapport,
	 * getReportsForGame and removeGame later match reports to games. They are appended to the
	 * existing list, which is then reposted.
	 */
	private void onReportsLoaded(HuntReportEventGame game, List<Report> reports)
	{
		if(reports != null)
		{
			List<Report> allReports = viltrapportReports.getValue();

			for (Report report : reports)
			{
				report.setAnimalId(game.getAnimalId());
				allReports.add(report);
			}

			viltrapportReports.setValue(allReports);
		}
	}

	private void loadViltrapportReports()
	{
		// One request is made per game, using that game's Viltrapport external id.
		List<HuntReportEventGame> games = currentEvent.getGames();

		for (HuntReportEventGame game : games)
		{
			if(viltrapport != null)
			{
				viltrapport.getReports(game.getViltrapportExternalId(), (reports) -> this.onReportsLoaded(game, reports));
			}
		}
	}

	// Nearest supported PoI first, the rest sorted by name
	private List<PoI> loadSortedPois()
	{
		List<PoI> loadedPois = HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntAreaGroup.getEntityId()).getPoIs();
		List<PoI> filteredPois = new ArrayList<>();
		List<PoI> sortedPois = new ArrayList<>();
		PoI firstPoi = null;

		for(PoI poi : loadedPois)
		{
			if(this.isSupportedPoi(poi))
			{
				filteredPois.add(poi);
			}
		}

		// Sorting by distance puts the nearest first. With zero or one supported PoI the list is
		// returned as is.
		Collections.sort(filteredPois, this::comparePoiDistances);
		if(filteredPois.size() > 1)
		{
			firstPoi = filteredPois.get(0);
			sortedPois.add(firstPoi);
			filteredPois.remove(firstPoi);
			// The others are then sorted by name; for example distances A 300, B 50, C 900 give B,
			// then A and C in name order.
			Collections.sort(filteredPois, (PoI poi1, PoI poi2) -> poi1.getName().compareTo(poi2.getName()));
			sortedPois.addAll(filteredPois);
		}
		else
		{
			sortedPois = filteredPois;
		}

		return sortedPois;
	}

	private void onReportSaved(Report report, ListIterator<Report> iterator, Consumer<Boolean> callback, Boolean result)
	{
		// On success the next report is saved. On failure the chain stops, the callback gets
		// false, and later reports stay unsent.
		if(result)
		{
			// A non-zero id marks the report as sent
			report.setId(1337);
			saveReports(iterator, callback);
		}
		else
		{
			callback.accept(false);
		}
	}

	/**
	 * Returns the distance difference truncated to int; for example, 250 and 100 give 150, so poi2
	 * sorts first.
	 */
	private int comparePoiDistances(PoI poi1, PoI poi2)
	{
		float distance1 = this.getDistanceToPoi(poi1);
		float distance2 = this.getDistanceToPoi(poi2);

		return (int)(distance1 - distance2);
	}

	/**
	 * Runs after the event is saved. The created message goes out only for a new event, and the
	 * callback waits for any unsent Viltrapport reports to be saved.
	 */
	private void onSaveResult(Consumer<Boolean> callback, boolean result)
	{
		try
		{
			if(result)
			{
				if(isNewEvent())
				{
					sendCreatedMessage();
				}

				if(hasUnsentReports())
				{
					saveNewReports(callback);
				}
				else
				{
					callback.accept(true);
				}
			}
			else
			{
				callback.accept(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callback.accept(false);
		}
	}

	/**
	 * Collects the loaded reports whose animal id equals the game's.
	 */
	private List<Report> getReportsForGame(HuntReportEventGame game)
	{
		List<Report> reports = new ArrayList<>();
		List<Report> result = viltrapportReports.getValue();

		for (Report report : result)
		{
			if(report.getAnimalId().equals(game.getAnimalId()))
			{
				reports.add(report);
			}
		}

		return reports;
	}

	/**
	 * Only reports with id 0 are collected, in game order, each stamped with its game's external
	 * id before saving.
	 */
	private void saveNewReports(Consumer<Boolean> callback) throws Exception
	{
		List<Report> newReports = new ArrayList<>();

		for (HuntReportEventGame game : currentEvent.getGames())
		{
			List<Report> reports = this.getReportsForGame(game);

			for (Report report : reports)
			{
				if(report.getId() == 0)
				{
					report.setExternalId(game.getViltrapportExternalId());
					newReports.add(report);
				}
			}
		}

		saveReports(newReports.listIterator(), callback);
	}

	/**
	 * Saves one report and continues from onReportSaved, so reports go out one after another. An
	 * empty iterator gives true at once.
	 */
	private void saveReports(ListIterator<Report> reportsIterator, Consumer<Boolean> callback)
	{
		try
		{
			if(reportsIterator.hasNext())
			{
				Report report = reportsIterator.next();

				if(viltrapport != null)
				{
					viltrapport.saveReport(report,  (result -> onReportSaved(report, reportsIterator, callback, result)));
				}
			}
			else
			{
				callback.accept(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callback.accept(false);
		}
	}

	/**
	 * An existing report is wrapped in a new HuntReport. Without an id, an active report for this
	 * hunt area is created, with start and creation time set to now and the current user as
	 * creator.
	 */
	private HuntReport createOrLoadReport(String huntReportId)
	{
		HuntReport report;

		if(huntReportId != null)
		{
			report = new HuntReport(reportManager.getReport(huntReportId));
		}
		else
		{
			report = new HuntReport();
			report.setHuntAreaId(huntAreaGroup.getEntityId());
			report.setStartsAt(new Date());
			report.setCreatedAt(new Date());
			report.setState(HuntReportState.ACTIVE);
			report.setCreatedBy(user.getEntityId());
		}

		return report;
	}

	private User getCurrentUser()
	{
		SecurityManager securityManager = SecurityManager.defaultSecurityManager();
		return securityManager.getUser();
	}

	@FunctionalInterface
	public interface GetAnimalsCallback
	{
		void onAnimalsLoaded(List<Animal> animals);
	}

	@FunctionalInterface
	public interface GetMembersCallback
	{
		void onMembersLoaded(List<HCUser> members);
	}

	@FunctionalInterface
	public interface OnRemoveCompleteCallback
	{
		void onRemoveComplete(boolean result);
	}

	/**
	 * Needed because the view model's constructor takes a hunt area id, which the default factory
	 * cannot supply.
	 */
	public static class Factory implements ViewModelProvider.Factory
	{
		private final Application application;
		private final String huntAreaId;

		public Factory(Application application, String huntAreaId)
		{
			this.application = application;
			this.huntAreaId = huntAreaId;
		}

		@NonNull
		@Override
		public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
		{
			// modelClass is ignored; this factory only builds this view model, and the cast is
			// unchecked.
			return (T)new HuntReportEventViewModel(this.application, this.huntAreaId);
		}
	}

}
