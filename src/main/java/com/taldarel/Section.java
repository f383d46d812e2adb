package com.taldarel;

/**
 * One section (A, B, C...) of a workout as the phase's "sections" list gives it; the header row
 * above the section's exercises shows it.
 */
public class Section {

    private String title = "";
    private String note = "";
    private String rounds = "";
    private int workoutNum = 0;
    private int sectionNum = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getRounds() {
        return rounds;
    }

    public void setRounds(String rounds) {
        this.rounds = rounds;
    }

    public int getWorkoutNum() {
        return workoutNum;
    }

    public void setWorkoutNum(int workoutNum) {
        this.workoutNum = workoutNum;
    }

    public int getSectionNum() {
        return sectionNum;
    }

    public void setSectionNum(int sectionNum) {
        this.sectionNum = sectionNum;
    }

    public void setRoundsSelect(int roundsSelect) {
    }
}
