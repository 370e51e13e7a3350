package cn.com.talrevex.thirdparty.enums;

/**
 * 积分详单状态
 */
public enum CreditsLogStatusEnum {

    SUCCESS("成功");

    private final String desc;

    CreditsLogStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
