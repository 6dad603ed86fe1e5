package com.adwhirl.obj;

import org.json.JSONArray;

/**
 * One ad network entry of a placement, as parsed by AdPlacementInfo.
 */
public class Ration implements Comparable<Ration> {
    public int type;
    public String name;
    public int weight;
    public int priority;
    public String key;
    public JSONArray alternatives;

    /**
     * Ascending priority: rollover goes from the lowest priority value to the highest.
     */
    @Override
    public int compareTo(Ration another) {
        return Integer.compare(priority, another.priority);
    }
}
