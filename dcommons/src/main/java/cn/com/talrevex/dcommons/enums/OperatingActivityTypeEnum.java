/*
 * Enumerates the kinds of operating activity, pairing each constant with a fixed integer code and
 * a Chinese display label that callers read through the two getters.
 */
package cn.com.talrevex.dcommons.enums;

public enum OperatingActivityTypeEnum
{
    /**
     * 专题活动
     */
    TypeTalrevexActivity( 0, "专题活动"),

    /**
     * 大转盘活动
     */
    TypeTurnTable(1, "大转盘活动"),

    /**
     * 兑吧单品抽奖
     */
    TypeTalrevexSingleLottery(2, "兑吧单品抽奖"),

    /**
     * APP自有单品抽奖
     */
    TypeAppSingleLottery(3, "App自有单品抽奖"),

    /**
     * 兑吧大转盘
     */
    TypeTalrevexTurntable(4, "兑吧大转盘"),

    /**
     * App自有手动开奖
     */
    TypeAppManualLottery(5, "app自有手动开奖"),

    /**
     * 摇一摇
     */
    TypeShakeLottery(6, "摇一摇"),

    /**
     * 刮刮卡
     */
    TypeScratchCard(7, "刮刮卡"),

    /**
     * 活动工具 大转盘
     */
    TypeHdToolTurntable(8, "活动工具大转盘"),

    /**
     * 老虎机
     */
    TypeHdToolTiger(9, "老虎机"),

    /**
     * 秒杀
     */
    TypeSecondsKill(30, "周三必抢"),

    /**
     * Codes are not in declaration order and leave gaps (10 to 19, 24 to 27, 29, 32 to 39), so
     * ordinal() does not equal getCode(); each code is still distinct.
     */
    TypeGameSanta(20, "游戏活动-打劫圣诞老人"),

    TypeGameYearAward(21, "游戏活动-数年终奖"),

    TypeGameGirl(22, "游戏活动-女神pk"),

    TypeGameJiong(23, "游戏活动-人在囧途"),

    TypeTalrevexQuestionAnswer(40, "兑吧答题"),

    TypeTalrevexQuizz(41, "测试题"),

    TypeTalrevexSeckill(31, "兑吧秒杀活动"),

    TypeTalrevexNgame(28, "兑吧新游戏"),

    TypeTalrevexGuess(42, "兑吧竞猜")

    ;

    /**
     * Set once by the constructor and never reassigned within this enum.
     */
    private int code;
    private String desc;

    OperatingActivityTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
