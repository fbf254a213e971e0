/*
 * Holds the four values shown in a group header row. They are set once in the constructor and read
 * through getters afterward.
 */
package com.zenmerel.toolbox.BGM;

// Group 数据
public class Group {

    /**
     * Kept as a float; the adapter converts it to text.
     */
    private float bgLevel;
    private String data;
    private String type;
    private String uint;

    Group(float bgLevel, String data, String type, String uint) {
        this.bgLevel = bgLevel;
        this.data = data;
        this.type = type;
        this.uint = uint;
    }

    public float getBgLevel() {
        return bgLevel;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String getUint() {
        return uint;
    }
}
