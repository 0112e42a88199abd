package com.talvira.vehiclepurifier.pullrefresh.widget;

public  interface ILoadingLayout {

    public static enum State {

        NONE,
        /**
         * When the UI is in a state which means that UI is reset to its initial
         * state
         */

        RESET,
        /**
         * When the UI is in a state which means that the user is Pulling to
         * Refresh
         */
        PULL_TO_REFRESH,
        /**
         * When the UI is in a state which means that the release to Refresh
         */
        RELEASE_TO_REFRESH,
        /**
         * When the UI is in a state which means that the UI is Refreshing
         */
        REFRESHING,
        /**
         * When the UI is in a state which means that the UI is Loading
         * no use
         */
        @Deprecated()
        LOADING,
        /**
         * When the UI is in a state which means that there is no more data
         */
        NO_MORE_DATA,
    }

    /**
     * @return The Size in real pixels of this Loading Layout (view)
     */
    public int getContentSize();

    /**
     * Get the state of loading that this layout is in.
     *
     * @return - Current loading State value.
     */
    public State getState();

    /**
     *Called when the UI is being in pulling
     *
     * @param scaleOfLayout between 0 and 1.0.
     */
    public void onPull(float scaleOfLayout);

    /**
     * Set the loading state of this layout.
     *
     * @param state - new State value
     */
    public void setState(State state);

}
