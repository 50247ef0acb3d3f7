/*
 * Holds one drive command as plain mutable state: a gear name, a horizontal and a vertical
 * direction string, and four flags. CarBleUtil.sendCommand reads it and turns it into a mode code
 * and a state code. It checks the shake flag first, then the all-"none" and P cases, and otherwise
 * builds the codes from the gear and the two direction strings. Equality and hashing cover all
 * seven fields, so two commands are equal only when every value matches.
 */
package com.torvezo.torvezo.model;

import java.util.Objects;

public class BleCommandModel {
    /**
     * sendCommand maps "two" and "three" to codes 02 and 03; any other value, including the empty
     * default, gives 01.
     */
    private String gears = "";
    /**
     * Matched against "left", "limitLeft", "right", "limitRight" and "none"; any other value
     * encodes as 0.
     */
    private String direction = "";
    private String verticalDirection = "";
    private Boolean isShake = false;
    //是否是P档控制
    private Boolean isP = false;
    //是否启动播放音乐
    private Boolean isPlayMusic = false;
    //是否开始切换档位
    private Boolean isGearChange = false;

    public BleCommandModel() {

    }

    public BleCommandModel(String gears, String direction, String verticalDirection, Boolean isShake, Boolean isP, Boolean isPlayMusic, Boolean isGearChange) {
        this.gears = gears;
        this.direction = direction;
        this.verticalDirection = verticalDirection;
        this.isShake = isShake;
        this.isP = isP;
        this.isPlayMusic = isPlayMusic;
        this.isGearChange = isGearChange;
    }

    public String getGears() {
        return gears;
    }

    public void setGears(String gears) {
        this.gears = gears;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getVerticalDirection() {
        return verticalDirection;
    }

    public void setVerticalDirection(String verticalDirection) {
        this.verticalDirection = verticalDirection;
    }

    public Boolean getShake() {
        return isShake;
    }

    public void setShake(Boolean shake) {
        isShake = shake;
    }

    public Boolean getP() {
        return isP;
    }

    public void setP(Boolean p) {
        isP = p;
    }

    public Boolean getPlayMusic() {
        return isPlayMusic;
    }

    public void setPlayMusic(Boolean playMusic) {
        isPlayMusic = playMusic;
    }

    public Boolean getGearChange() {
        return isGearChange;
    }

    public void setGearChange(Boolean gearChange) {
        isGearChange = gearChange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleCommandModel that = (BleCommandModel) o;
        // Calls equals on this object's own fields, so it relies on each of them being non-null.
        // The defaults are non-null, but the setters and the full constructor accept null.
        return  gears.equals(that.gears) &&
                direction.equals(that.direction) &&
                verticalDirection.equals(that.verticalDirection) &&
                isShake.equals(that.isShake) &&
                isP.equals(that.isP) &&
                isPlayMusic.equals(that.isPlayMusic) &&
                isGearChange.equals(that.isGearChange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gears, direction, verticalDirection, isShake, isP, isPlayMusic, isGearChange);
    }
}
