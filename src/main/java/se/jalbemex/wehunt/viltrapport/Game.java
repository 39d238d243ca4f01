/*
 * Turns a game JSON object into a Game holding its name, species id and a list of GameType
 * entries, one built from each element of the "types" array. The constructor hands the object to
 * populate, which reads the fields and then calls parseTypes. The static parse builds many games
 * at once from a JSON array. A missing key or a non-object element raises an exception that
 * reaches the caller.
 */
package se.jalbemex.wehunt.viltrapport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game {
    public String name;
    public int speciesId;
    public List<GameType> types;

    /**
     * Constructor, from JSON
     * @param gameJson JSONObject
     */
    public Game(JSONObject gameJson) throws Exception {
        populate(gameJson);
    }

    public static HashMap<Integer, Game> parse(JSONArray gamesJson) throws Exception {

        HashMap<Integer, Game> games = new HashMap<>();

        for (int i = 0; i < gamesJson.length(); i++) {
            JSONObject gameJson = (JSONObject) gamesJson.get(i);
            Game game = new Game(gameJson);
            // The map is keyed by species id, so if two entries share an id the later one replaces
            // the earlier, and the map holds fewer games than the array.
            games.put(game.getSpeciesId(), game);
        }
        return games;
    }

    /**
     * Populate this game with data from a JSONObject
     */
    public final void populate(JSONObject gameJson) throws Exception {
        name = gameJson.getString("name"); // Name of game
        speciesId = gameJson.getInt("speciesId"); // Species id

        JSONArray typesJson = gameJson.getJSONArray("types");
        types = parseTypes(typesJson);
    }

    /**
     * Parse game types
     */
    public final List<GameType> parseTypes(JSONArray typesJson) throws Exception {
        List<GameType> types = new ArrayList<>();
        for (int i = 0; i < typesJson.length(); i++) {
            JSONObject typeJson = (JSONObject) typesJson.get(i);
            types.add(new GameType(typeJson));
        }
        return types;
    }

    public String getName() {
        return name;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public List<GameType> getTypes() {
        return types;
    }

    public String toString() {
        return name;
    }
}
