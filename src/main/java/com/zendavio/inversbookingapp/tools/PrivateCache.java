/*
 * Keeps a single in-memory cache of feature collections, geofences and question definitions, each
 * held in a SparseArray keyed by an int index. Each array is created lazily on first access, so
 * the getters never return a null container. Question definitions are grouped per index by their
 * ask time into lists. The runtime configuration is not held in memory: it is stored as Gson JSON
 * in the default shared preferences and parsed again on every read.
 */
package com.zendavio.inversbookingapp.tools;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.zendavio.inversbookingapp.tools.configuration.RuntimeConfiguration;
import com.zendavio.iwla.entities.QuestionDefinition;
import com.zendavio.iwla.enums.QuestionAskTime;
import com.zendavio.iwla.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches data.
 *  - clear() clears the cache.
 */
public class PrivateCache {

	/**
	 * Shared-preferences key under which the runtime configuration JSON is stored.
	 */
	private static final String RUNTIME_CONFIG_KEY = "runtime_config";
    private SparseArray<FeatureCollection> collections;
    private SparseArray<FeatureCollection> geoFences;
    private SparseArray<HashMap<QuestionAskTime, ArrayList<QuestionDefinition>>> questionDefinitions;

    /**
     * Lazily created singleton; getInstance has no synchronization.
     */
    private static PrivateCache instance;

    private PrivateCache() {
        super();
    }

    public static PrivateCache getInstance() {
        if (instance == null) {
            instance = new PrivateCache();
        }
        return instance;
    }

    /**
     * Only drops the singleton reference, so the next getInstance builds an empty cache. Callers
     * still holding the old instance keep seeing its data.
     */
    public void clear() {
        instance = null;
    }


    /**
     * @return The cached collections.
     */
    private SparseArray<FeatureCollection> getCollections() {
        if (collections == null) {
            collections = new SparseArray<FeatureCollection>();
        }
        return collections;
    }

    /**
     * An index mapped to null counts as absent.
     */
    public boolean containsIndex(int index) {
        return getCollections().get(index) != null;
    }

    /**
     * Putting at an existing index replaces the earlier collection.
     */
    public void addFeatureCollection(int index, FeatureCollection fc) {
        getCollections().put(index, fc);
    }

    /**
     * Returns the cached collection.
     * @param index Defines the index of the collection.
     * @return The collection assigned to the given index.
     */
    public FeatureCollection getCollection(int index) {
        return getCollections().get(index);
    }

    /**
     * All cached geo fences.
     * @return The cached collections.
     */
    private SparseArray<FeatureCollection> getGeoFences() {
        if (geoFences == null) {
            geoFences = new SparseArray<FeatureCollection>();
        }
        return geoFences;
    }

    public boolean containsGeoFence(int index) {
        return getGeoFences().get(index) != null;
    }

    /**
     * Like addFeatureCollection, a second put at the same index overwrites.
     */
    public void addGeoFence(int index, FeatureCollection fc) {
        getGeoFences().put(index, fc);
    }

    /**
     * Returns the cached geo fence for the given index.
     * @return The cached collection.
     */
    public FeatureCollection getGeoFence(int index) {
        return getGeoFences().get(index);
    }


    public SparseArray<HashMap<QuestionAskTime, ArrayList<QuestionDefinition>>> getAllQuestionDefinitions() {
        if (questionDefinitions == null) {
            questionDefinitions = new SparseArray<HashMap<QuestionAskTime,ArrayList<QuestionDefinition>>>();
        }
        return questionDefinitions;
    }

    public boolean containsQuestionDefinitions(int index) {
        try {
            return getAllQuestionDefinitions().get(index) != null;
        } catch(NullPointerException e) {
            return false;
        }
    }

    /**
     * Appends each definition to the list for its index and ask time, creating the map and list on
     * demand. An empty input adds nothing, and adding the same definitions twice stores
     * duplicates.
     */
    public void addQuestionDefinitions(int index, ArrayList<QuestionDefinition> newQuestionDefinitions) {
    	for(QuestionDefinition qd : newQuestionDefinitions) {
    		if(getAllQuestionDefinitions().get(index) == null) {
    			getAllQuestionDefinitions().put(index, new HashMap<QuestionAskTime, ArrayList<QuestionDefinition>>());
    		}
    		// The map for this index exists by now, so getQuestionDefinitions returns null here
    		// rather than an empty list when no list exists for this ask time.
    		if(getQuestionDefinitions(index, qd.getWhenToAsk()) == null) {
    			getAllQuestionDefinitions().get(index).put(qd.getWhenToAsk(),new ArrayList<QuestionDefinition>());
    		}
    		getQuestionDefinitions(index,qd.getWhenToAsk()).add(qd);
    	}
    }

    /**
     * Liste von QuestionDefinition zur übergebenen Reservierungs ID und Zeitpunkt. Gibt es zur Reservierungs ID keine Einträge,
     * wird eine neue leere Liste zurückgegeben; fehlt nur der Zeitpunkt, wird null zurückgegeben.
     */
    public ArrayList<QuestionDefinition> getQuestionDefinitions(int index, QuestionAskTime askTime) {
        // A missing index throws a NullPointerException on the map lookup, which yields a fresh
        // list that is not stored, so adding to it does not change the cache.
        try {
        	return getAllQuestionDefinitions().get(index).get(askTime);
        } catch(NullPointerException e) {
        	return new ArrayList<QuestionDefinition>();
        }
    }

	/**
	 * Uses the fragment's activity as the context.
	 */
	public RuntimeConfiguration getRuntimeConfiguration(Fragment fragment) {
		return getRuntimeConfiguration(fragment.getActivity());
	}

	public RuntimeConfiguration getRuntimeConfiguration(Context context) {
		Gson gson = new Gson();
		// With no stored value, "{}" is parsed, which yields a RuntimeConfiguration with default
		// field values.
		return gson.fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString(RUNTIME_CONFIG_KEY, "{}"), RuntimeConfiguration.class);
	}

	public void setRuntimeConfiguration(Context context, RuntimeConfiguration runtimeConfiguration) {
		Gson gson = new Gson();
		// commit writes synchronously; its boolean result is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RUNTIME_CONFIG_KEY, gson.toJson(runtimeConfiguration)).commit();
	}

}
