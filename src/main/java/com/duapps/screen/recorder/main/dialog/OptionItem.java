/*
 * Plain data for one option row: a name, two optional subtitles and a selection state, plus
 * helpers that test the state.
 */
package com.duapps.screen.recorder.main.dialog;

public class OptionItem {
    /**
     * 选项名称
     */
    public String name;
    public String subtitleOne;
    public String subtitleTwo;
    public State state;

    public enum State {
        /**
         * 选中
         */
        STATE_SELECTED,
        /**
         * 不选中
         */
        STATE_UNSELECTED,
        /**
         * 不可选中
         */
        STATE_DISABLED;
    }

    /**
     * A null state counts as neither selected nor disabled.
     */
    public static boolean isSelected(State state) {
        return state == State.STATE_SELECTED;
    }

    public static boolean isDisabled(State state){
        return state == State.STATE_DISABLED;
    }
}
