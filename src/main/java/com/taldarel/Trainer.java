package com.taldarel;

/**
 * A trainer a client can train with: the trainer's user id and display name.
 */
public class Trainer {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
