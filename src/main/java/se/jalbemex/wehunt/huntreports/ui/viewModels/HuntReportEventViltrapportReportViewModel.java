/*
 * Wraps one Report for one hunted animal and mirrors its game, game type, comment and
 * sent/selected state into LiveData for the UI. The constructor seeds every field from the report.
 * setGame turns a chosen Game into a Report.Game, writes it into the report and updates the type
 * state. setComment and setDistrict write straight to the report.
 */
package se.jalbemex.wehunt.huntreports.ui.viewModels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.viltrapport.District;
import se.jalbemex.wehunt.viltrapport.Game;
import se.jalbemex.wehunt.viltrapport.GameType;
import se.jalbemex.wehunt.viltrapport.Report;

public class HuntReportEventViltrapportReportViewModel extends ViewModel {
    public final Report report;
    public final String animalName;
    public final MutableLiveData<Boolean> selected = new MutableLiveData<>();
    public final MutableLiveData<Report.Game> game = new MutableLiveData<>();
    public final MutableLiveData<GameType> gameType = new MutableLiveData<>();
    public final MutableLiveData<String> comment = new MutableLiveData<>();
    public final MutableLiveData<Boolean> canSelectType = new MutableLiveData<>();
    public final MutableLiveData<Boolean> sent = new MutableLiveData<>();

    public HuntReportEventViltrapportReportViewModel(HuntReportEventGame game, Report report) {
        this.animalName = game.getAnimalName();
        this.report = report;
        // A nonzero id marks a report that already exists, so it starts both sent and selected.
        this.sent.setValue(report.getId() != 0);
        this.selected.setValue(report.getId() != 0);
        this.game.setValue(report.getGame());
        // A report without a game yields a null type, which the parent view model treats as
        // missing.
        this.gameType.setValue(report.getGame() != null ? report.getGame().getType(): null);
        this.comment.setValue(report.getComment());
    }

    public LiveData<Report.Game> getGame() {
        return game;
    }

    public LiveData<GameType> getGameType() {
        return gameType;
    }

    public LiveData<Boolean> canSelectType() {
        return canSelectType;
    }

    public LiveData<Boolean> isSent() {
        return sent;
    }

    public LiveData<String> getComment() {
        return comment;
    }

    /**
     * Only the report changes here; the comment LiveData keeps the value set in the constructor.
     */
    public void setComment(String comment) {
        report.setComment(comment);
    }

    public void setDistrict(District district) {
        this.report.setDistrict(district);
    }

    public Report getReport() {
        return report;
    }

    public LiveData<Boolean> isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected.setValue(value);
    }

    public void setGame(Game game) {
        GameType defaultType = null;
        Report.Game reportGame = null;

        if (game != null) {
            reportGame = new Report.Game();
            reportGame.setSpeciesId(game.getSpeciesId());
            reportGame.setName(game.getName());
            // The report must hold the new game before setGameType runs, because setGameType
            // writes into report.getGame().
            report.setGame(reportGame);
            // A game with a single type gets that type preselected
            if (game.getTypes().size() == 1) {
                defaultType = game.getTypes().get(0);
            }
            setGameType(defaultType);
        }
        // Example: a game with one type gets that type and false here; a game with three types
        // leaves the type null and gives true, so the user must pick. A null game gives false and
        // leaves the report's game unchanged.
        canSelectType.setValue(game != null && game.getTypes().size() > 1);
        this.game.setValue(reportGame);
    }

    /**
     * Precondition: the report already has a game, otherwise getGame() returns null and this line
     * throws.
     */
    public void setGameType(GameType type) {
        report.getGame().setType(type);
        gameType.setValue(type);
    }

    public String getAnimalName() {
        return animalName;
    }
}
