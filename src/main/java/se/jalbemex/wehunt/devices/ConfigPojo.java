/*
 * Plain data holders for a device configuration result: a Result carries action and alarm lists
 * plus Settings, and each Setting lists Members with integer min/max ranges and preset values.
 */
package se.jalbemex.wehunt.devices;

import java.util.ArrayList;

public class ConfigPojo {

    public class Setting {
        public String id;
        public String type;
        public ArrayList<Member> members;
        public ArrayList<Preset> presets;
        public String accept;
    }

    public class Member {
        public String id;
        public String type;
        public int minValue;
        public int maxValue;
        public ArrayList<Integer> presets;
    }

    public class Preset {
        public int interval;
    }

    public class Result {
        public ArrayList<Object> actions;
        public ArrayList<Object> alarms;
        public ArrayList<Setting> settings;

    }

    public Result result;
    
}
