/*
 * Stand-in for the company's credits API library (not served by any registry): the business type
 * of a credits deduction, read by this service through getMsg().
 */
package cn.com.talrevex.api.enums.subcredits;

/**
 * 扣积分业务类型
 */
public enum SubCreditsType {

    MALL("mall"),

    HDTOOL("hdtool"),

    GAME("game");

    private final String msg;

    SubCreditsType(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
