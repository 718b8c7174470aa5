/*
 * Holds one cell's grid placement (order, column, width, height and three boolean flags) and
 * converts it to and from a compact JSON object whose keys are left out when they hold values
 * readJson would fall back to anyway.
 */
package com.android.cts.squarehomepro;

import org.json.JSONException;
import org.json.JSONObject;

public class GridCell {
    /**
     * The value -1 means no column is set, and toJson does not write it.
     */
    int gridX = -1;
    boolean hasHeightFlag;
    boolean hasPaddingFlag;
    boolean hasWidthFlag;
    int height;
    /**
     * Starts at Integer.MAX_VALUE, and readJson keeps the current value when O is absent.
     */
    int order = Integer.MAX_VALUE;
    int width;

    public GridCell(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GridCell(GridCell gridCell) {
        this.order = gridCell.order;
        this.gridX = gridCell.gridX;
        this.width = gridCell.width;
        this.height = gridCell.height;
        this.hasPaddingFlag = gridCell.hasPaddingFlag;
        this.hasWidthFlag = gridCell.hasWidthFlag;
        this.hasHeightFlag = gridCell.hasHeightFlag;
    }

    /**
     * Missing keys fall back: X becomes -1, W and H become 1, and each flag is true whenever its
     * key exists, whatever value it holds. A value getInt cannot convert throws JSONException.
     */
    public void readJson(JSONObject jSONObject) throws JSONException {
        int i;
        this.order = jSONObject.has("O") ? jSONObject.getInt("O") : this.order;
        if (jSONObject.has("X")) {
            i = jSONObject.getInt("X");
        } else {
            i = -1;
        }
        this.gridX = i;
        this.width = jSONObject.has("W") ? jSONObject.getInt("W") : 1;
        this.height = jSONObject.has("H") ? jSONObject.getInt("H") : 1;
        this.hasPaddingFlag = jSONObject.has("HP");
        this.hasWidthFlag = jSONObject.has("HW");
        this.hasHeightFlag = jSONObject.has("HH");
    }

    /**
     * O is always written. Example: a 2x1 cell at column 3 with order 5 and no flags yields {O:5,
     * X:3, W:2}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("O", this.order);
        int x = this.gridX;
        if (x != -1) {
            jSONObject.put("X", x);
        }
        int w = this.width;
        if (w > 1) {
            jSONObject.put("W", w);
        }
        int h = this.height;
        if (h > 1) {
            jSONObject.put("H", h);
        }
        if (this.hasPaddingFlag) {
            jSONObject.put("HP", true);
        }
        if (this.hasWidthFlag) {
            jSONObject.put("HW", true);
        }
        if (this.hasHeightFlag) {
            jSONObject.put("HH", true);
        }
        return jSONObject;
    }
}
