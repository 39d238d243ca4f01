/*
 * Builds one report view model for each animal the hunt recorded, pairing existing reports with
 * their animal by id and padding with new reports up to the hunted count. It chooses the district
 * from the reports or the Viltrapport default, and locks it once any report is saved. updateGames
 * fetches games asynchronously; onGamesLoaded stores them, fills district and game into unsaved
 * reports, then clears loading. findGameFromAnimalName and fillMissingReportData read the games
 * list, so they need a completed load first.
 */
package se.jalbemex.wehunt.huntreports.ui.viewModels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.viltrapport.District;
import se.jalbemex.wehunt.viltrapport.Game;
import se.jalbemex.wehunt.viltrapport.Report;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

public class HuntReportEventViltrapportViewModel extends  ViewModel {
    public final MutableLiveData<List<District>> districts = new MutableLiveData<>();
    public final MutableLiveData<List<Game>> games = new MutableLiveData<>();
    public final MutableLiveData<District> selectedDistrict = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);
    public final MutableLiveData<Boolean> canSelectDistrict = new MutableLiveData<>();
    public final MutableLiveData<List<HuntReportEventViltrapportReportViewModel>> reportViewModels = new MutableLiveData<>();
    public final Viltrapport viltrapport;
    public final String huntId;

    public HuntReportEventViltrapportViewModel(String viltrapportId, String huntId, List<HuntReportEventGame> huntGames, List<Report> reports) {
        this.viltrapport = Viltrapport.getInstance(viltrapportId);
        this.huntId = huntId;
        this.districts.setValue(this.viltrapport.getDistricts());
        // The first existing report's district wins; with no reports the Viltrapport's current
        // selection is used.
        this.selectedDistrict.setValue(reports.size() > 0 ?  reports.get(0).getDistrict(): this.viltrapport.getSelectedDistrict());

        // A saved report fixes the district, so the user can no longer change it.
        canSelectDistrict.setValue(!hasSavedReport(reports));
        createReportViewModels(huntGames, reports);
    }

    /**
     * Stops at the first report with a positive id; an empty list gives false.
     */
    public final boolean hasSavedReport(List<Report> reports) {
        for (Report report: reports) {
            if (report.getId() > 0) {
                return true;
            }
        }
        return false;
    }

    public final void createReportViewModels(List<HuntReportEventGame> huntGames, List<Report> reports) {
        List<HuntReportEventViltrapportReportViewModel> viewModels = new ArrayList<>();
        for (HuntReportEventGame huntGame: huntGames) {
            List<Report> reportsForGame = reportsForGame(huntGame, reports);

            for (Report report: reportsForGame) {
                HuntReportEventViltrapportReportViewModel viewModel = new HuntReportEventViltrapportReportViewModel(huntGame, report);
                // Existing reports always start selected, whatever their id.
                viewModel.setSelected(true);
                viewModels.add(viewModel);
            }
            // Fill up with new, unselected reports up to the hunted count
            for (int i=reportsForGame.size(); i<huntGame.getCount(); ++i) {
                Report report = new Report();
                report.setAnimalId(huntGame.getAnimalId());
                report.setHuntId(huntId);
                // New reports are not marked selected here; their state comes from the
                // constructor's id check.
                viewModels.add(new HuntReportEventViltrapportReportViewModel(huntGame, report));
            }
        }
        reportViewModels.setValue(viewModels);
    }

    public LiveData<List<HuntReportEventViltrapportReportViewModel>> getReportViewModels() {
        return reportViewModels;
    }

    public final List<Report> reportsForGame(HuntReportEventGame huntGame, List<Report> reports) {
        List<Report> result = new ArrayList<>();
        for (Report report: reports) {
            // Each report needs a non-null animal id, or equals throws.
            if (report.getAnimalId().equals(huntGame.getAnimalId())) {
                result.add(report);
            }

        }

        return result;
    }

    public LiveData<Boolean> isLoading() {
        return loading;
    }

    public LiveData<List<District>> getDistricts() {
        return districts;
    }

    public LiveData<List<Game>> getGames() {
        return games;
    }

    public LiveData<Boolean> canSelectDistrict() {
        return canSelectDistrict;
    }

    /**
     * Unboxing needs every selected value to be set; returns the first selected report still
     * lacking a type, or null when none does.
     */
    public HuntReportEventViltrapportReportViewModel getFirstReportMissingGameType() {
        for (HuntReportEventViltrapportReportViewModel viewModel: reportViewModels.getValue()) {
            boolean isSelected = viewModel.isSelected().getValue();
            boolean invalid = viewModel.getGameType().getValue() == null;
            if (isSelected && invalid) {
                return viewModel;
            }
        }

        return null;
    }

    public Game findGameFromAnimalName(String animalName) {
        // games is null until the first load finishes, so this loop would throw before then.
        for (Game game: games.getValue()) {
            // Matching is by name ignoring case, so the hunt animal name must equal a game name
            // from the Viltrapport.
            if (game.getName().equalsIgnoreCase(animalName)) {
                return game;
            }
        }

        return null;
    }

    private void onGamesLoaded(List<Game> games) {
        // A null result becomes an empty list so later lookups can iterate it.
        this.games.setValue(games != null ? games : new ArrayList<>());
        fillMissingReportData();
        // Loading clears only after reports are filled, so observers see complete data when it
        // turns false.
        loading.setValue(false);
    }

    public boolean isValid() {
        return getFirstReportMissingGameType() == null;
    }

    // Unsaved reports not yet in the selected district get that district and the matching game
    public final void fillMissingReportData() {
        for (HuntReportEventViltrapportReportViewModel viewModel: reportViewModels.getValue()) {
            Report report = viewModel.getReport();
            boolean isSavedReport = report.getId() > 0;
            // Districts match by id, not identity; selectedDistrict must be non-null here.
            boolean hasCorrectDistrict = report.getDistrict() != null && report.getDistrict().getId() == selectedDistrict.getValue().getId();

            if (!isSavedReport && !hasCorrectDistrict) {
                viewModel.setDistrict(selectedDistrict.getValue());
                // With no matching game, setGame(null) sets the game LiveData to null and turns
                // off type selection.
                viewModel.setGame(findGameFromAnimalName(viewModel.getAnimalName()));
            }
        }
    }

    public void setSelectedDistrict(District district) {
        selectedDistrict.setValue(district);
        updateGames();
    }

    public LiveData<District> getSelectedDistrict() {
        return selectedDistrict;
    }

    public void updateGames() {
        // Loading stays true until the Viltrapport callback reaches onGamesLoaded.
        this.loading.setValue(true);
        viltrapport.getGames(this::onGamesLoaded);
    }

    /**
     * Holds the constructor arguments so ViewModelProvider can build the view model.
     */
    static public class Factory implements ViewModelProvider.Factory {
        public final String viltrapportId;
        public final String huntId;
        public final List<HuntReportEventGame> huntGames;
        public final List<Report> reports;

        public Factory(
                String viltrapportId,
                String huntId,
                List<HuntReportEventGame> huntGames,
                List<Report> reports) {
            this.viltrapportId = viltrapportId;
            this.huntId = huntId;
            this.huntGames = huntGames;
            this.reports = reports;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The unchecked cast assumes modelClass is this view model's class.
            return (T)new HuntReportEventViltrapportViewModel(viltrapportId, huntId, huntGames, reports);
        }
    }
}
