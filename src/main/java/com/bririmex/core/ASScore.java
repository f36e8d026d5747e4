/*
 * Keeps a best score for each board in settings under the key "AS_SCORE_BEST_" followed by the
 * board name; the other methods return false or do nothing.
 */
package com.bririmex.core;

public class ASScore {
    public boolean canShowScore() {
        return false;
    }

    public void earnedAchievementPoints(int points, String achievement) {
    }

    public void onCreate() {
    }

    public long score(String board) {
        // A board with nothing saved reads as 0.
        return ASCore.loadSetting("AS_SCORE_BEST_" + board, 0);
    }

    public boolean setScore(String board, long value) {
        // Only a strictly higher value is saved: with a stored best of 50, a value of 50 returns
        // false and 60 is saved and returns true.
        if (value <= score(board)) {
            return false;
        }
        ASCore.saveSetting("AS_SCORE_BEST_" + board, (int) value);
        return true;
    }

    public void showAchievements() {
    }

    public void showScore(String board, boolean show) {
    }

    public void unlockAchievement(String achievement) {
    }
}
