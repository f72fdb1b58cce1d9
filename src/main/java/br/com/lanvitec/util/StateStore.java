/*
 * Keeps the sports list in one shared instance, along with a map from each sport's name to its
 * title that is rebuilt whenever the list is set.
 */
package br.com.lanvitec.util;

import br.com.lanvitec.model.SportVariety;

import java.util.HashMap;
import java.util.List;

public class StateStore {

    private static StateStore instance;

    private List<SportVariety> mSports;
    private HashMap<String, String> mSportsMap;

    public static StateStore getInstance() {
        if (instance == null)
            instance = new StateStore();
        return instance;
    }

    private StateStore(){
        mSportsMap = new HashMap<>();
    }

    public List<SportVariety> getSports() {
        return mSports;
    }

    public void setSports(List<SportVariety> sports) {
        this.mSports = sports;
        // Cleared first so names from the previous list do not linger. When a name repeats, the
        // map keeps the last title.
        mSportsMap.clear();
        for (SportVariety sv : this.mSports)
            mSportsMap.put(sv.getName(), sv.getTitle());
    }

    public HashMap<String, String> getSportsMap() {
        return mSportsMap;
    }
}
