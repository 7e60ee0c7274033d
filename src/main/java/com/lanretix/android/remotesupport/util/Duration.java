/*
 * Holds a span of time as a count of milliseconds and splits it into totals and clock-style parts.
 * Each part is the matching total reduced by a modulus, so the getters only read mTick and may be
 * called in any order after update.
 */
package com.lanretix.android.remotesupport.util;

/**
 * 時間を計測する
 */
public class Duration {

    /**
     * 1 分あたりの秒数
     */
    private static final long SECONDS_PER_MINUTE = 60;

    /**
     * 1 時間あたりの分数
     */
    private static final long MINUTES_PER_HOUR = 60;

    /**
     * 1 日あたりの時間
     */
    private static final long HOURS_PER_DAY = 24;

    /**
     * 1 秒あたりのミリ秒数
     */
    private static final long TICKS_PER_SECOND = 1000;

    /**
     * 1 分あたりのミリ秒数
     */
    private static final long TICKS_PER_MINUTE = SECONDS_PER_MINUTE * TICKS_PER_SECOND;

    /**
     * 1 時間あたりのミリ秒数
     */
    private static final long TICKS_PER_HOUR = MINUTES_PER_HOUR * TICKS_PER_MINUTE;

    /**
     * ミリ秒で時間を保持
     */
    private long mTick;

    /**
     * 0 ミリ秒を保持するインスタンスを生成
     */
    public Duration() {
        update(0);
    }

    /**
     * ミリ秒で時間を保持するインスタンスを生成
     * @param tick 保持する時間 (ミリ秒)
     */
    public Duration(long tick) {
        update(tick);
    }

    /**
     * @param tick ミリ秒
     */
    public void update(long tick) {
        mTick = tick;
    }

    /**
     * @return 総秒
     */
    public int getTotalSeconds() {
        // Integer division truncates, so 3,725,000 ms gives totals of 3725 seconds, 62 minutes and
        // 1 hour.
        return (int) (mTick / TICKS_PER_SECOND);
    }

    /**
     * @return 総分
     */
    public int getTotalMinutes() {
        return (int) (mTick / TICKS_PER_MINUTE);
    }

    /**
     * @return 総時
     */
    public int getTotalHours() {
        return (int) (mTick / TICKS_PER_HOUR);
    }

    /**
     * @return 現在の秒
     */
    public int getSeconds() {
        // Gives the seconds within the current minute: 3725 total seconds % 60 gives 5, and in the
        // same way getMinutes turns 62 total minutes into 2.
        return (int) (getTotalSeconds() % SECONDS_PER_MINUTE);
    }

    /**
     * @return 現在の分
     */
    public int getMinutes() {
        return (int) (getTotalMinutes() % MINUTES_PER_HOUR);
    }

    /**
     * @return 現在の時
     */
    public int getHours() {
        // Keeps the hour within a day, so 25 total hours give 1 and whole days are dropped.
        return (int) (getTotalHours() % HOURS_PER_DAY);
    }
}
