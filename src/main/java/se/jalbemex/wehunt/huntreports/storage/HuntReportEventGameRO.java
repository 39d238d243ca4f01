/*
 * Realm-persisted form of a single game entry in a hunt report event, copied field by field to and
 * from HuntReportEventGame.
 */
package se.jalbemex.wehunt.huntreports.storage;

import io.realm.RealmObject;

import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;

public class HuntReportEventGameRO extends RealmObject {
    public String id;
    public String animalId;
    public String animalName;
    public long count;
    public String viltrapportExternalId;

    public HuntReportEventGameRO() {
    }

    /**
     * Builds a new HuntReportEventGame from the stored fields, so later changes to it do not touch
     * this row.
     */
    public HuntReportEventGame buildHuntReportEventGame() {
        HuntReportEventGame huntReportEventGame = new HuntReportEventGame();
        huntReportEventGame.setId(id);
        huntReportEventGame.setAnimalId(animalId);
        huntReportEventGame.setAnimalName(animalName);
        huntReportEventGame.setViltrapportExternalId(viltrapportExternalId);
        huntReportEventGame.setCount(count);
        return huntReportEventGame;
    }

    /**
     * Copies every field from the domain object, so game must be non-null.
     */
    public HuntReportEventGameRO(HuntReportEventGame game) {
        id = game.getId();
        animalId = game.getAnimalId();
        animalName = game.getAnimalName();
        viltrapportExternalId = game.getViltrapportExternalId();
        count = game.getCount();
    }
}
