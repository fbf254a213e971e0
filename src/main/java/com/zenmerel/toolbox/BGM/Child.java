/*
 * Holds the eleven values shown in one detail row under a group. The constructor sets every field,
 * and only getters follow, so nothing in the class changes a value after creation. BgmAdapter
 * reads each getter when binding a child row. It turns carboVal, exerciseDuration,
 * exerciseIntensity and HbA1cVal into text with "g", "s", "%" and "%" suffixes.
 */
package com.zenmerel.toolbox.BGM;

public class Child {

    private String location;
    private String carboType;
    private float carboVal;
    private String mealType;
    private String tester;
    private String health;
    private int exerciseDuration;
    private int exerciseIntensity;
    private String medicationVal;
    private String medicationId;
    private float HbA1cVal;

    /**
     * Arguments must follow the field order, because several neighbouring parameters share a type.
     * Passing two Strings or two ints in swapped order would compile and fill the wrong fields.
     */
    Child(String location, String carboType, float carboVal, String mealType, String tester, String health, int exerciseDuration, int exerciseIntensity, String medicationVal, String medicationId, float hbA1cVal) {
        this.location = location;
        this.carboType = carboType;
        this.carboVal = carboVal;
        this.mealType = mealType;
        this.tester = tester;
        this.health = health;
        this.exerciseDuration = exerciseDuration;
        this.exerciseIntensity = exerciseIntensity;
        this.medicationVal = medicationVal;
        this.medicationId = medicationId;
        // The parameter differs from the field only in letter case, so no "this." is needed here.
        HbA1cVal = hbA1cVal;
    }

    public String getLocation() {
        return location;
    }

    public String getCarboType() {
        return carboType;
    }

    public float getCarboVal() {
        return carboVal;
    }

    public String getMealType() {
        return mealType;
    }

    public String getTester() {
        return tester;
    }

    public String getHealth() {
        return health;
    }

    public int getExerciseDuration() {
        return exerciseDuration;
    }

    public int getExerciseIntensity() {
        return exerciseIntensity;
    }

    public String getMedicationVal() {
        return medicationVal;
    }

    public String getMedicationId() {
        return medicationId;
    }

    public float getHbA1cVal() {
        return HbA1cVal;
    }
}
