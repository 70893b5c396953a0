/*
 * Saves and reads eight search criteria as ints in the given Preferences, under fixed keys.
 * saveFilter writes all eight at once, and each getter passes -1 as the default, so -1 means the
 * criterion was never saved.
 */
package app.model;

import app.image.Preferences;

public class SearchFilter {

    public Preferences settings;

    public SearchFilter(Preferences settings) {
        this.settings = settings;
    }

    /**
     * Every call overwrites all eight keys; pass -1 for a criterion to mark it unset, which
     * isEmpty then treats as absent.
     */
    public void saveFilter(int city, int ageMin, int ageMax, int heightMin, int heightMax, int edu, int marriage, int incom) {
        settings.putInt("searchCity", city);
        settings.putInt("searchAge1", ageMin);
        settings.putInt("searchAge2", ageMax);
        settings.putInt("searchHei1", heightMin);
        settings.putInt("searchHei2", heightMax);
        settings.putInt("searchEdu", edu);
        settings.putInt("searchMar", marriage);
        settings.putInt("searchInc", incom);
    }

    public int getAgeMin() {
        return settings.getInt("searchAge1", -1);
    }

    public int getAgeMax() {
        return settings.getInt("searchAge2", -1);
    }

    public int getHeightMin() {
        return settings.getInt("searchHei1", -1);
    }

    public int getHeightMax() {
        return settings.getInt("searchHei2", -1);
    }

    public int getCity() {
        return settings.getInt("searchCity", -1);
    }

    public int getEdu() {
        return settings.getInt("searchEdu", -1);
    }

    public int getMarriage() {
        return settings.getInt("searchMar", -1);
    }

    public int getIncome() {
        return settings.getInt("searchInc", -1);
    }

    /**
     * True only when all eight read as -1, whether never saved or saved as -1; the boxed Boolean
     * is never null here.
     */
    public Boolean isEmpty() {
        return (getAgeMin() == -1 && getAgeMax() == -1 && getHeightMin() == -1 && getHeightMax() == -1 && getCity() == -1
                && getEdu() == -1 && getMarriage() == -1 && getIncome() == -1);
    }
}
